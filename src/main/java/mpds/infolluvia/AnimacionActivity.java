/*
 * Full-screen activity that hosts the Animacion view and drives it. A background thread posts a
 * message every retardo milliseconds to a Handler, and the handler invalidates the view so that
 * its onDraw shows the next frame. retardo is static and rewritten by the view's slider; the loop
 * rereads it before each sleep, so a new speed applies from the next tick. Stopping the activity
 * clears the radar bitmaps and interrupts the thread.
 */
package mpds.infolluvia;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

public class AnimacionActivity extends Activity{
	
	private Animacion animacionView=null;
	protected static final int SECONDPASSEDIDENTIFIER=0x1337;
	public static int retardo=500;
	private volatile Thread cronThread = null;
		
	/**
	 * Created as a field while the activity is built on the main thread, so its messages are
	 * handled there, where invalidating the view is allowed.
	 */
	Handler miActualizaAnimacionHandler= new Handler(){
		
		@Override
		public void handleMessage(Message mensaje){
			
			animacionView.invalidate();
			
			super.handleMessage(mensaje);
		}
		
	};

	 public synchronized void startThread()
	 {
		 if (cronThread == null) 
		 {
			 cronThread = new Thread(new pintandoGrafica());
			 cronThread.start();
		 }
		
	 }
			
	 public synchronized void stopThread()
	 {
		 if (cronThread != null)
		 {
			 Thread moribund = cronThread;
			 // Clearing the field before interrupting lets a later startThread create a fresh
			 // thread.
			 cronThread = null;
			 moribund.interrupt();
		 }
		
	 }
	 
	 public void run() 
	 {
	        while (Thread.currentThread() == cronThread) 
	        {
	        	
	        }    
	 } 
		
	 @Override
	 public void onCreate(Bundle inst) {
	        super.onCreate(inst);
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        animacionView = new Animacion(this);
	        setContentView(animacionView);
	        Infolluvia.animacion=false;
	        startThread();
	        
	 }

	 class pintandoGrafica implements Runnable {
		 
		 public void run() 
		 {
			 while (!Thread.currentThread().isInterrupted()) 
			 {
				Message m=new Message();
				m.what=SECONDPASSEDIDENTIFIER;
				miActualizaAnimacionHandler.sendMessage(m);
				try 
				{
					Thread.sleep(retardo);
				} 
				catch (InterruptedException e) 
				{
			        // Sleep clears the interrupt flag when it throws, so it is set again here to
			        // end the loop.
			        Thread.currentThread().interrupt();
				}
			}
		}
	 }
	 
	 protected void onStop(){
		 
		 	Infolluvia.radar.setMapasRadar(null);
		 	
		 	super.onStop();
		 	
			stopThread();
			
	 }

	public void onConfigurationChanged(Configuration nuevaconfig) {
			
			super.onConfigurationChanged(nuevaconfig);
		
	}
}
