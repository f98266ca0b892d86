/*
 * Custom view that plays a sequence of radar, satellite or pollution map bitmaps held by
 * Infolluvia.radar, one frame per redraw, and draws a speed slider and a repeat checkbox below
 * them. An outside timer calls invalidate, and each onDraw shows the frame at iteracion, derives
 * its caption from the matching URL, then advances iteracion. At the end it wraps to 0 when repeat
 * is on and otherwise stays on the last frame. onTouchEvent moves the slider knob and writes the
 * frame delay into AnimacionActivity.retardo, or toggles repetir. While the knob is dragged,
 * arrastrando freezes the frame and a prompt is drawn over the map.
 */
package mpds.infolluvia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

//Vista para crear la animación de las imágenes
public class Animacion extends View {
	//Atributos de la animación
	static final int MargenArriba=20;
	static final int MargenIzda=5;
	static final int MargenDerecha=5;
	static final int MargenAbajo=60;
	/**
	 * Milliseconds of frame delay per pixel that the knob sits left of the track's right reference
	 * point; see the formula traced in onTouchEvent.
	 */
	static final int FactorRetardo=10;
	
	private ArrayList<String> grafica;
	private Bitmap bitmap;
	private Bitmap mapa;
	private int pos_x;
	private int pos_y;
	private int pos_x_final;
	private int pos_y_final;
	private int v_x;
	private int v_y;
	private int minimo=0;
	private int maximo=0;
	/**
	 * Index of the frame onDraw shows next; the same index is used for the bitmap list and for the
	 * URL lists, so frame and caption match only when those lists share order.
	 */
	private int iteracion=0;
	private int width;
	private int height;
	/**
	 * True while a finger drags the knob; onDraw then neither loads nor advances frames and shows
	 * the new-speed prompt instead.
	 */
	private boolean arrastrando=false;
	private Rect rect=null;
	/**
	 * Caption for the current frame; it keeps its previous value when the chosen URL list has no
	 * entry at iteracion.
	 */
	String horaImagen="";
	/**
	 * Set once the user has moved the knob; from then on onDraw stops resetting the knob to its
	 * default position.
	 */
	private boolean cambiadaVelocidad=false;
	private boolean repetir=false;
	private float rango=0;
	private int tamanyoDivisionHorizontal=0;
	private int fondoVelocidadancho;
	private int fondoVelocidadalto;
	private int velocidadImgAncho;
	private int velocidadImgAlto;
	private int repetirImgAncho;
	private int repetirImgAlto;
	private int repetirImgCheckedAncho;
	private int repetirImgCheckedAlto;
	private int tamanyoDivisionVertical;
	static final int divisionesHorizontales=10;
	
	/**
	 * Slider track, slider knob and the two repeat checkbox states; the checked image is drawn
	 * over the unchecked one when repetir is set.
	 */
	private Drawable fondoVelocidad=getResources().getDrawable(R.drawable.fondovelocidad);
	private Drawable velocidadImg=getResources().getDrawable(R.drawable.velocidad);
	private Drawable repetirImg=getResources().getDrawable(R.drawable.uncheck);
	private Drawable repetirImgChecked=getResources().getDrawable(R.drawable.check);
	
	public Animacion(Context contexto) {
		super(contexto);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width=w;
		height=h;
		
		// Uses the knob sizes cached by the latest onDraw, which are still zero before the first
		// draw; onDraw resets these bounds anyway until cambiadaVelocidad is set.
		velocidadImg.setBounds(getWidth()/2-(velocidadImgAncho/2)-10, getHeight()-65, getWidth()/2+(velocidadImgAncho/2)-10, getHeight()-65+velocidadImgAlto);

	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		//Pintura para el mapa
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		
		canvas.drawRGB(0, 0, 0);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		
		paint.setShadowLayer(4, 2, 2, Color.WHITE);

		if(!arrastrando){
			// Frames come from the shared Infolluvia.radar object; a missing list or an index past
			// its end leaves mapa null, and only the captions and controls are drawn.
			if(Infolluvia.radar!=null && Infolluvia.radar.getMapasRadar()!=null && Infolluvia.radar.getMapasRadar().size()>iteracion){
				mapa=Infolluvia.radar.getMapasRadar().get(iteracion);
			}else{
				mapa=null;
			}

			if(mapa!=null){ 

				// The map goes into a square: in portrait its side is the width minus the side
				// margins, centred vertically; in landscape it is the height minus top and bottom
				// margins, centred horizontally. For a 480x800 view the side is 470 and the rect
				// is (5,165,475,635).
				if(this.width<height){
					
					rect=new Rect(MargenIzda, (height/2)-((this.width-MargenIzda-MargenDerecha)/2), canvas.getWidth()-MargenDerecha, (height/2)+((this.width-MargenIzda-MargenDerecha)/2));
				}else{
					
					rect=new Rect((this.width/2)-((height-MargenArriba-MargenAbajo)/2), MargenArriba, (this.width/2)+((height-MargenArriba-MargenAbajo)/2), getHeight()-MargenAbajo);
				}

				canvas.drawBitmap(mapa, null, rect, paint);

			}

			//Hay que buscar la url del mapa que corresponde a esta imagen
			if(Infolluvia.tipoAnimacion.equalsIgnoreCase("contaminacion")){
				
				// The URL list for the caption is picked by Infolluvia.tipoAnimacion; anything
				// other than pollution or satellite uses the radar lists.
				if(Infolluvia.radar!=null && Infolluvia.radar.getUrlsContaminacion()!=null && Infolluvia.radar.getUrlsContaminacion().size()>iteracion){
					
					horaImagen=getHoraImagen(Infolluvia.radar.getUrlsContaminacion().get(iteracion));

				}

			}else if(Infolluvia.tipoAnimacion.equalsIgnoreCase("satelite")){
				
				if(Infolluvia.radar!=null && Infolluvia.radar.getUrlsSatelite()!=null && Infolluvia.radar.getUrlsSatelite().size()>iteracion){
					
					horaImagen=getHoraImagen(Infolluvia.radar.getUrlsSatelite().get(iteracion));

				}

			}else{
			
				if(Infolluvia.radar!=null && Infolluvia.radar.getUrlsRadar()!=null && Infolluvia.radar.getUrlsRadar().size()>iteracion){
					
					horaImagen=getHoraImagen(Infolluvia.radar.getUrlsRadar().get(iteracion));
				}
				
				// Regional radar URLs are checked after the national ones, so when both lists
				// reach iteracion the regional caption wins.
				if(Infolluvia.radar!=null && Infolluvia.radar.getUrlsRadarRegionales()!=null && Infolluvia.radar.getUrlsRadarRegionales().size()>iteracion){
			
					horaImagen=getHoraImagen(Infolluvia.radar.getUrlsRadarRegionales().get(iteracion));

				}
				
			}
			
			// Moves on to the next frame; the checks after the slider is drawn bring the index
			// back into range.
			iteracion=iteracion+1;
			
		}
		
		paint.setAlpha(255);
		paint.setShadowLayer(0, 0, 0, Color.WHITE);
		paint.setStrokeWidth(0);
		paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		paint.setColor(Color.WHITE);
		paint.setTextSize(getResources().getDimension(R.dimen.textsize));
		paint.setTextAlign(Paint.Align.CENTER);
		
		// An empty caption, as a 'nodisp' URL yields, shows a fallback text instead.
		if(horaImagen!=null && horaImagen!="")
			canvas.drawText(horaImagen, getWidth()/2, 30, paint);
		else
			canvas.drawText("Imagen no disponible", getWidth()/2, 30, paint);

		paint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(getResources().getText(R.string.velocidad).toString(), 20,getHeight()-23 , paint);
		
		paint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(getResources().getText(R.string.repetir).toString(), getWidth()-50, getHeight()-23, paint);
		
		//Recuperar la anchura y altura de los distintos objetos para centrarlos en el plano
		fondoVelocidadancho=fondoVelocidad.getIntrinsicWidth();
		fondoVelocidadalto=fondoVelocidad.getIntrinsicHeight();
		velocidadImgAncho=velocidadImg.getIntrinsicWidth();
		velocidadImgAlto=velocidadImg.getIntrinsicHeight();
		repetirImgAncho=repetirImg.getIntrinsicWidth();
		repetirImgAlto=repetirImg.getIntrinsicHeight();
		repetirImgCheckedAncho=repetirImgChecked.getIntrinsicWidth();
		repetirImgCheckedAlto=repetirImgChecked.getIntrinsicHeight();
		
		// Track and checkbox positions are recomputed on every draw from the drawables' intrinsic
		// sizes, and onTouchEvent hit-tests against these bounds; the track is centred 10 px left
		// of the view centre, 60 px above the bottom.
		fondoVelocidad.setBounds(getWidth()/2-(fondoVelocidadancho/2)-10, getHeight()-60, getWidth()/2+(fondoVelocidadancho/2)-10, getHeight()-60+fondoVelocidadalto);
		repetirImg.setBounds(getWidth()-25-(repetirImgAncho/2),getHeight()-50, getWidth()-25+(repetirImgAncho/2), getHeight()-50+repetirImgAlto);
		repetirImgChecked.setBounds(getWidth()-23-(repetirImgCheckedAncho/2),getHeight()-53, getWidth()-23+(repetirImgCheckedAncho/2), getHeight()-53+repetirImgCheckedAlto);
		
		if(!cambiadaVelocidad){
			// Default knob position, centred on the track; it is skipped once the user has placed
			// the knob.
			velocidadImg.setBounds(getWidth()/2-(velocidadImgAncho/2)-10, getHeight()-75, getWidth()/2+(velocidadImgAncho/2)-10, getHeight()-75+velocidadImgAlto);
		}
		
		fondoVelocidad.draw(canvas);
		velocidadImg.draw(canvas);
				
		// With repeat on, passing the last frame wraps to the first; otherwise iteracion is pinned
		// to the last index, so every later draw shows the last frame again. With 6 maps, after
		// frame 5 iteracion is 6 and becomes 0 or 5.
		if(repetir && Infolluvia.radar.getMapasRadar()!=null && iteracion==Infolluvia.radar.getMapasRadar().size()){

			iteracion=0;
			
		}else if(Infolluvia.radar.getMapasRadar()!=null && iteracion==Infolluvia.radar.getMapasRadar().size()){
			
			iteracion=Infolluvia.radar.getMapasRadar().size()-1;
		}
		
		repetirImg.draw(canvas);
		
		if(repetir)
			repetirImgChecked.draw(canvas);
		
		if(arrastrando){
			
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(getResources().getText(R.string.nuevaVel).toString(), getWidth()/2, getHeight()/2, paint);
			
		}

	}

	/**
	 * Builds the caption from the URL text. For gif or jpg names it takes the four characters
	 * ending six before the extension as HHMM: a name ending '1430abcde.gif' gives '14:30', placed
	 * between the horaImagen string and 'h. GMT'. Other URLs are read as pollution maps: two
	 * characters from 4 to 2 before the first '+' and two from 2 to 4 after it form 'xx, yy:00',
	 * labelled by the pollutant found in the URL, with O3 when nothing else matches. URLs
	 * containing 'nodisp' give an empty string.
	 */
	private String getHoraImagen(String url) {
		String hora="";
		
		if(!url.contains("nodisp")){
			if(url.contains("gif")){
	
				hora=url.substring(url.indexOf("gif")-10, url.indexOf("gif")-6);
				hora=hora.substring(0,2)+":"+hora.substring(2,4);
				hora=getResources().getText(R.string.horaImagen).toString()+" " +hora+"h. GMT";
	
			}else if(url.contains("jpg")){
	
				hora=url.substring(url.indexOf("jpg")-10, url.indexOf("jpg")-6);
				hora=hora.substring(0,2)+":"+hora.substring(2,4);
				hora=getResources().getText(R.string.horaImagen).toString()+" " +hora+"h. GMT";
	
			}else{//Contaminación
				
				hora=url.substring(url.indexOf("+")-4, url.indexOf("+")-2)+", "+url.substring(url.indexOf("+")+2, url.indexOf("+")+4)+":00";
										
				if(url.contains("NO_2")){
					
					hora= "NO2 para día " +hora+" h. GMT";
					
				}else if(url.contains("_CO_")){
					
					hora= "CO para día " +hora+" h. GMT";
				
				}else if(url.contains("_tc_")){
					
					hora= "O3 en columna para día " +hora+" h. GMT";
				
				}else{
				
					hora= "O3 para día " +hora+" h. GMT";
				
				}
				
			}
		}else
			hora="";
		
		return(hora);
	}

	/**
	 * Hit tests use the drawables' current bounds as set by onDraw. Knob position maps to delay as
	 * retardo = (width/2 + trackWidth/2 - x) * 10. For a 480 px view and a 200 px track, the track
	 * spans 130 to 330 and accepted x runs above 140 and below 320. So x=240 gives 1000 ms and
	 * x=319 gives 210 ms; further right is faster.
	 */
	public boolean onTouchEvent(MotionEvent evento) {
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		
		Rect rectFondoVelocidad=fondoVelocidad.getBounds();
		int x_baja=rectFondoVelocidad.left;
		int x_alta=rectFondoVelocidad.right;
		int y_alta=rectFondoVelocidad.bottom;
		int y_baja=rectFondoVelocidad.top;
		Rect rectVelocidadImg=velocidadImg.getBounds();
		int x_baja_vel=rectVelocidadImg.left;
		int x_alta_vel=rectVelocidadImg.right;
		int y_alta_vel=rectVelocidadImg.bottom;
		int y_baja_vel=rectVelocidadImg.top;
		Rect rectCheck=repetirImg.getBounds();
		int x_baja_check=rectCheck.left;
		int x_alta_check=rectCheck.right;
		int y_alta_check=rectCheck.bottom;
		int y_baja_check=rectCheck.top;
		boolean resultado=false;
		
		if(evento.getAction()==MotionEvent.ACTION_MOVE){
			
			// A drag only counts while the touch stays inside the knob's current bounds, so the
			// knob follows only while the finger stays over it; the 10 px at each end of the track
			// are excluded here.
			if(evento.getY()>y_baja_vel && evento.getY()<y_alta_vel  && evento.getX()>x_baja_vel && evento.getX()<x_alta_vel){
				
				arrastrando=true;
				int posicionDeterminante=(int) evento.getX();
			
				if(evento.getX()>x_baja+10 && evento.getX()<x_alta-10){
					
					// The knob is recentred on the touch x in its fixed row, and cambiadaVelocidad
					// keeps onDraw from moving it back.
					velocidadImg.setBounds((int) evento.getX()-(velocidadImgAncho/2), getHeight()-75, (int) evento.getX()+(velocidadImgAncho/2), getHeight()-75+velocidadImgAlto);
					cambiadaVelocidad=true;
		
					AnimacionActivity.retardo=((getWidth()/2+(fondoVelocidadancho/2)-posicionDeterminante)*FactorRetardo);
					resultado=true;
				}
				
			}
			
		} else if(evento.getAction()==MotionEvent.ACTION_UP){
			
			// Releasing ends any drag, so onDraw resumes advancing frames.
			arrastrando=false;
			
			if(evento.getY()>y_baja && evento.getY()<y_alta && evento.getX()>x_baja+10 && evento.getX()<x_alta-10){
				
				int posicionDeterminante=(int) evento.getX();
				
				velocidadImg.setBounds((int) evento.getX()-(velocidadImgAncho/2), getHeight()-75, (int) evento.getX()+(velocidadImgAncho/2), getHeight()-75+velocidadImgAlto);
				cambiadaVelocidad=true;
		
				AnimacionActivity.retardo=((getWidth()/2+(fondoVelocidadancho/2)-posicionDeterminante)*FactorRetardo);
				resultado=true;
				
			}else if(evento.getY()>y_baja && evento.getY()<y_alta && evento.getX()>x_baja && evento.getX()<x_baja+10){
			
				// A release within the 10 px at the left end snaps the knob there and sets the
				// slowest delay, 2000 ms; the right end below sets the fastest, 10 ms.
				velocidadImg.setBounds(getWidth()/2-(fondoVelocidadancho/2)-(velocidadImgAncho/2), getHeight()-75, getWidth()/2-(fondoVelocidadancho/2)+(velocidadImgAncho/2), getHeight()-75+velocidadImgAlto);
				cambiadaVelocidad=true;
				
				AnimacionActivity.retardo=2000;
				resultado=true;
				
			}else if(evento.getY()>y_baja && evento.getY()<y_alta && evento.getX()<x_alta && evento.getX()>x_alta-10){

				velocidadImg.setBounds(getWidth()/2+(fondoVelocidadancho/2)-(velocidadImgAncho/2), getHeight()-75, getWidth()/2+(fondoVelocidadancho/2)+(velocidadImgAncho/2), getHeight()-75+velocidadImgAlto);
				cambiadaVelocidad=true;
				
				AnimacionActivity.retardo=10;
				resultado=true;
				
			}else if(evento.getY()>y_baja_check && evento.getY()<y_alta_check  && evento.getX()>x_baja_check && evento.getX()<x_alta_check){
				
				// A release inside the repeat checkbox toggles looping; it is tested last, so any
				// track hit takes precedence.
				resultado=true;
				if(repetir)
					repetir=false;
				else
					repetir=true;
				
			}
			
		}
			
		// Redraws at once only when something changed and maps exist; after a release this redraw
		// also advances one frame, as any onDraw outside a drag does.
		if(resultado && Infolluvia.radar.getMapasRadar()!=null){	
			invalidate();
		}
		
		// Returning true claims the gesture, so the later move and up events for it reach this
		// view.
		return true;
	}

}
