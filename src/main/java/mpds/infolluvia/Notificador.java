/*
 * Runs as a started Android service that, on a weekday the user has enabled in the "perfil"
 * preferences, fetches a radar image for the stored "cp" value, counts rain-coloured pixels in
 * three rings around a centre point and posts a notification whose icon, text and sound follow the
 * strongest rain found. onStart launches a worker thread that executes run(), which fetches and
 * analyses the image and then posts a message code to handler. handler calls Notificar on the
 * thread that created the service. Notificar shows or skips the notification, schedules the next
 * start through AlarmManager one day after today's stored alarm time, and then stops the worker
 * and the service. procesarDatosImagen sets the instance alarm flags that the three gestionar
 * methods read, so the analysis has to finish before Notificar runs.
 */
package mpds.infolluvia;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Notificador extends Service implements Runnable {
    /**
     * Shared PendingIntent that starts this service. Notificar rebuilds it each time it
     * reschedules and passes it to AlarmManager.set.
     */
    public static PendingIntent notificador;
    /**
     * Latest radar bitmap, held in a static field so it outlives the instance. run stores it and
     * procesarDatosImagen reads it, so it must be non-null before that call; run checks for null
     * before calling.
     */
    public static Bitmap imagen = null;

    /**
     * Fixed notification id. Each notify with the same id replaces the earlier alert rather than
     * adding another.
     */
    private static final int NOTIF_ALERTA_ID = 1;
    private NotificationManager mManager;

    /**
     * Message codes that run posts to handler: NOTIFICAR after a successful analysis, NORESUL when
     * there is no image or an exception, and NONOTIFICAR on a day that is not enabled. They are
     * final ints set to constants, so the switch in handleMessage can use them as case labels.
     */
    private final int NOTIFICAR = 1;
    private final int NORESUL = 2;
    private final int NONOTIFICAR = 3;

    private String resultado;
    protected static final long DIEZMINUTOS = 100000;
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000. Notificar adds it to today's
     * alarm time to get tomorrow's.
     */
    protected static final long VEINTICUATROHORAS = 24 * 60 * 60 * 1000;

    /**
     * Pixel colour codes written as eight hex digits with alpha first and tested in order COLOR1
     * to COLOR11. procesarDatosImagen groups COLOR1–2 as weak, 3–5 as moderate, 6–8 as strong and
     * 9–11 as torrential.
     */
    private final String COLOR1 = "FF0000FC";
    private final String COLOR2 = "FF0094FC";
    private final String COLOR3 = "FF00FCFC";
    private final String COLOR4 = "FF428323";
    private final String COLOR5 = "FF00C000";
    private final String COLOR6 = "FF00FF00";
    private final String COLOR7 = "FFFEFF00";
    private final String COLOR8 = "FFFEBB00";
    private final String COLOR9 = "FFFE7F00";
    private final String COLOR10 = "FFFE0000";
    private final String COLOR11 = "FFC8005A";
    /**
     * Ring radii in pixels from the centre. A distance below CERCA is near, below LEJOS is middle,
     * and anything else up to half the image width is far.
     */
    private final int CERCA = 50;
    private final int LEJOS = 100;
    /**
     * Thresholds for the number of sampled pixels of one colour in one ring. More than GRANDE is a
     * large cloud, more than MEDIANA up to GRANDE is medium, and more than PEQUE up to MEDIANA is
     * small. A count of two or fewer is ignored.
     */
    private final int PEQUE = 2;
    private final int MEDIANA = 50;
    private final int GRANDE = 300;

    /**
     * Intensity and size flags for the near ring. procesarDatosImagen sets them and nothing here
     * clears them, so a new service instance starts with all of them false.
     */
    boolean alarmaDebilPequeCerca = false;
    boolean alarmaDebilMedianaCerca = false;
    boolean alarmaDebilGrandeCerca = false;
    boolean alarmaModeradaPequeCerca = false;
    boolean alarmaModeradaMedianaCerca = false;
    boolean alarmaModeradaGrandeCerca = false;
    boolean alarmaFuertePequeCerca = false;
    boolean alarmaFuerteMedianaCerca = false;
    boolean alarmaFuerteGrandeCerca = false;

    /**
     * The same nine flags for the middle ring, from CERCA up to LEJOS pixels.
     */
    boolean alarmaDebilPequeMedio = false;
    boolean alarmaDebilMedianaMedio = false;
    boolean alarmaDebilGrandeMedio = false;
    boolean alarmaModeradaPequeMedio = false;
    boolean alarmaModeradaMedianaMedio = false;
    boolean alarmaModeradaGrandeMedio = false;
    boolean alarmaFuertePequeMedio = false;
    boolean alarmaFuerteMedianaMedio = false;
    boolean alarmaFuerteGrandeMedio = false;

    /**
     * The same nine flags for the far ring, from LEJOS out to half the image width.
     */
    boolean alarmaDebilPequeLejos = false;
    boolean alarmaDebilMedianaLejos = false;
    boolean alarmaDebilGrandeLejos = false;
    boolean alarmaModeradaPequeLejos = false;
    boolean alarmaModeradaMedianaLejos = false;
    boolean alarmaModeradaGrandeLejos = false;
    boolean alarmaFuertePequeLejos = false;
    boolean alarmaFuerteMedianaLejos = false;
    boolean alarmaFuerteGrandeLejos = false;

    /**
     * Worker started by the latest onStart. It is volatile so a read on any thread sees the latest
     * assignment.
     */
    private volatile Thread thread = null;

    public Notificador() {
    }

    /**
     * Takes the reference and nulls the field before interrupting, so the field is cleared even if
     * the interrupt has no effect. synchronized makes sure only one caller takes and interrupts a
     * given thread.
     */
    public synchronized void stopThread () {
        if (thread != null) {            
            Thread moribund = thread;
            thread = null;
            moribund.interrupt();
        }
    }

    /**
     * Worker body. It picks one of three outcomes and posts it as a message instead of calling
     * Notificar directly, so the notification, rescheduling and stopSelf all run on the handler's
     * thread.
     */
    public void run() {
        try {
            // Each day's flag is read from its own key and defaults to "N". Only a value equal to
            // "S", in either case, enables that day.
            SharedPreferences settings = getSharedPreferences("perfil", Activity.MODE_PRIVATE);
            String cp = settings.getString("cp", "");
            String lunes = settings.getString("l", "N");
            String martes = settings.getString("m", "N");
            String miercoles = settings.getString("x", "N");
            String jueves = settings.getString("j", "N");
            String viernes = settings.getString("v", "N");
            String sabado = settings.getString("s", "N");
            String domingo = settings.getString("d", "N");
            Date fecha = new Date ();

            // getDayOfTheWeek returns Calendar.SUNDAY (1) to SATURDAY (7), and only the clause for
            // today can be true. Example: on a Tuesday with key "m" stored as "s", the Tuesday
            // clause matches and alarma becomes true.
            int diaActual = getDayOfTheWeek (fecha);
            boolean alarma = false;
            if ((diaActual == Calendar.SUNDAY && domingo.equalsIgnoreCase("S")) ||
                (diaActual == Calendar.MONDAY && lunes.equalsIgnoreCase("S")) ||
                (diaActual == Calendar.TUESDAY && martes.equalsIgnoreCase("S")) ||
                (diaActual == Calendar.WEDNESDAY && miercoles.equalsIgnoreCase("S")) ||
                (diaActual == Calendar.THURSDAY && jueves.equalsIgnoreCase("S")) ||
                (diaActual == Calendar.FRIDAY && viernes.equalsIgnoreCase("S")) ||
                (diaActual == Calendar.SATURDAY && sabado.equalsIgnoreCase("S"))) {

                alarma = true;
            }
            if (alarma){
                // Comun builds the radar URL from the "cp" value, which is empty if none is
                // stored, and fetches the bitmap. A null bitmap skips the analysis and is reported
                // as no result.
                String urlRadar = Comun.getUrlRadarCP(cp);
                imagen = Comun.capturarImagenWeb(urlRadar);
                if (imagen == null) {
                    handler.sendEmptyMessage(NORESUL);
                } else {
                    // The analysis runs before the message is sent, so the flags are already set
                    // when Notificar reads them through the gestionar methods.
                    procesarDatosImagen();
                    handler.sendEmptyMessage(NOTIFICAR); 
                }           
            } else {
                // On a disabled day no notification is posted, but Notificar still reschedules and
                // stops the service.
                handler.sendEmptyMessage(NONOTIFICAR);
            }
        } catch (Exception e) {
            // An exception anywhere above counts as no result, so Notificar still notifies,
            // reschedules and stops the service.
            e.printStackTrace();
            handler.sendEmptyMessage(NORESUL);
        }
    }

    /**
     * Built while the service object is constructed. The no-argument Handler constructor ties it
     * to the Looper of that thread, so handleMessage runs there and not on the worker. Each known
     * code maps to exactly one Notificar call, and any other code is ignored.
     */
    private Handler handler = new Handler() {

           @Override
           public void handleMessage(Message msg) {
               switch (msg.what) {
               case NOTIFICAR:
                  Notificar (NOTIFICAR);
                  break;
               case NORESUL:
                   Notificar (NORESUL);
                  break;
               case NONOTIFICAR:
                   Notificar (NONOTIFICAR);
                  break;

               }
           }
    };

     /**
      * Builds and posts the notification for NOTIFICAR and NORESUL, and skips it for NONOTIFICAR.
      * In every case it then reschedules from the stored preferences and stops the worker and the
      * service. The stored hour and minute must parse as integers.
      */
     private void Notificar (int notificacion){
         String texto = "";
         SharedPreferences settings = getSharedPreferences("perfil", Activity.MODE_PRIVATE);

         // NOTIFICAR uses the near-ring text from gestionarTextoAlarma. NORESUL uses a fixed
         // no-data message. NONOTIFICAR leaves texto empty, but that text is never shown.
         if (notificacion == this.NOTIFICAR) {
             texto = gestionarTextoAlarma();
         } else if (notificacion == this.NORESUL) {
             texto = "No se han obtenido datos actualizados de Info Lluvia.";
         }
        // For NORESUL the icon still comes from gestionarIconoAlarma. If procesarDatosImagen has
        // not run in this instance, every flag is false and the icon is sol.
        if (notificacion != this.NONOTIFICAR) {
            // Tapping the notification opens Infolluvia.
            Intent intentNot = new Intent(this, Infolluvia.class);

            // Definimos la notificación
            Notification notification = new Notification(gestionarIconoAlarma(), texto,
                    System.currentTimeMillis());

            // FLAG_CANCEL_CURRENT cancels any matching PendingIntent before this one is created,
            // so the tap action is rebuilt on every alert.
            notification.contentIntent = PendingIntent.getActivity(getBaseContext(), 0, intentNot,
                            PendingIntent.FLAG_CANCEL_CURRENT);
            // The title is the app name, and texto serves as both the ticker text and the body.
            notification.extras.putCharSequence(Notification.EXTRA_TITLE, getString(R.string.app_name));
            notification.extras.putCharSequence(Notification.EXTRA_TEXT, texto);
         
            // Sonido
            if (notificacion == this.NOTIFICAR) {
                // Only a real alert gets a sound. Its android.resource URI joins the package name
                // with the raw resource id that gestionarSonidoAlarma returns.
                notification.sound= Uri.parse("android.resource://mpds.infolluvia/" + gestionarSonidoAlarma());
            }

            // Vibración
            notification.defaults |= Notification.DEFAULT_VIBRATE;

            // LED
            notification.defaults |= Notification.DEFAULT_LIGHTS;

            // This plain assignment replaces all flags, so it has to come before the |= that adds
            // FLAG_SHOW_LIGHTS. FLAG_AUTO_CANCEL removes the notification when the user taps it.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
        
            try{
                notification.ledARGB = 0xff00ff00; //green;
                notification.ledOnMS=300;
                notification.ledOffMS=1000;
                // FLAG_SHOW_LIGHTS lets ledARGB, ledOnMS and ledOffMS take effect: green, 300 ms
                // on, 1000 ms off.
                notification.flags|=Notification.FLAG_SHOW_LIGHTS;
            }catch(Exception e){};
            // Lanzamos la notificación al Manager
            mManager.notify(NOTIF_ALERTA_ID, notification);
        }
     
        // actualizarHoraAlarma defaults to true. A stored false skips rescheduling for this run
        // only, because the else branch writes it back as true. An empty hour or minute also skips
        // rescheduling.
        boolean actualizarAlarma = settings.getBoolean("actualizarHoraAlarma", true);
        SharedPreferences.Editor editor = settings.edit(); 
        String horaAlarma = settings.getString("horaAlarma","");
        String minutoAlarma = settings.getString("minutoAlarma","");
        if (actualizarAlarma && !horaAlarma.equalsIgnoreCase("") && !minutoAlarma.equalsIgnoreCase("")) {
            // Sets today's date to the stored hour and minute with seconds at zero, then adds a
            // full day. Example: stored "7" and "30" on day D gives D at 07:30:00, then D+1 at
            // 07:30:00. Milliseconds are not reset and keep those of the current time.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(horaAlarma));
            cal.set(Calendar.MINUTE, Integer.valueOf(minutoAlarma));
            cal.set(Calendar.SECOND, 0);
            cal.setTimeInMillis(cal.getTimeInMillis() + VEINTICUATROHORAS);
            // Saves the scheduled time in epoch milliseconds. It is written only when an alarm is
            // set here.
            editor.putLong ("proximaAlarma", cal.getTimeInMillis());
            AlarmManager alarmManager = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
            // AlarmManager.set with the same PendingIntent replaces any alarm already set for it:
            // notificador is built as ConfiguracionActivity and RecibidorArranque build theirs.
            notificador = PendingIntent.getService(this, 0, new Intent(this, Notificador.class), 0);
            // RTC_WAKEUP uses wall-clock time and wakes the device to start this service at that
            // moment.
            alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), Notificador.notificador);
        } else {
            editor.putBoolean("actualizarHoraAlarma", true);
        }
        // commit writes synchronously, so the preferences are saved before the service stops.
        editor.commit();
        // Drops the worker reference first, then stops the service, which leads to onDestroy.
        stopThread();
        stopSelf();
    }

    @Override
    public void onCreate() {
        // The manager is fetched once here, before onStart can run, so Notificar always finds it
        // set.
        mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means no client can bind, so the service runs only through start
        // requests.
        return null;
    }

    @Override
	public void onDestroy() {
		// Only delegates to the superclass. The worker has already been dropped in Notificar.
		super.onDestroy();
	}
	
    @Override
    public void onStart (Intent intent, int startId) {       
        // Each start request spawns a new worker, and the field keeps only the latest one.
        super.onStart(intent, startId);
        thread = new Thread (this);
		thread.start();		   
    }
    	  
    /**
     * Samples the static imagen on a 3-pixel grid and counts colour matches per colour and per
     * ring. It then turns those counts into the alarm flags and the resultado text. imagen must
     * not be null.
     */
    public void procesarDatosImagen () {
        // The centre is half the width across and half of (height − 50) down, and half the width
        // is also the circle's radius. Example: a 500 × 550 image gives a centre at (250, 250) and
        // a radius of 250.
        int centrox = imagen.getWidth()/2;
        int centroy = (imagen.getHeight()-50)/2;

        int cantidad=0;

        // One counter per colour and ring. Only grid points are sampled, one pixel in every 3 × 3
        // block, so each counter sees about a ninth of the real area.
        int pixeles1EncontradosCerca = 0;
        int pixeles1EncontradosMedio = 0;
        int pixeles1EncontradosLejos = 0;
        int pixeles2EncontradosCerca = 0;
        int pixeles2EncontradosMedio = 0;
        int pixeles2EncontradosLejos = 0;
        int pixeles3EncontradosCerca = 0;
        int pixeles3EncontradosMedio = 0;
        int pixeles3EncontradosLejos = 0;
        int pixeles4EncontradosCerca = 0;
        int pixeles4EncontradosMedio = 0;
        int pixeles4EncontradosLejos = 0;
        int pixeles5EncontradosCerca = 0;
        int pixeles5EncontradosMedio = 0;
        int pixeles5EncontradosLejos = 0;
        int pixeles6EncontradosCerca = 0;
        int pixeles6EncontradosMedio = 0;
        int pixeles6EncontradosLejos = 0;
        int pixeles7EncontradosCerca = 0;
        int pixeles7EncontradosMedio = 0;
        int pixeles7EncontradosLejos = 0;
        int pixeles8EncontradosCerca = 0;
        int pixeles8EncontradosMedio = 0;
        int pixeles8EncontradosLejos = 0;
        int pixeles9EncontradosCerca = 0;
        int pixeles9EncontradosMedio = 0;
        int pixeles9EncontradosLejos = 0;
        int pixeles10EncontradosCerca = 0;
        int pixeles10EncontradosMedio = 0;
        int pixeles10EncontradosLejos = 0;
        int pixeles11EncontradosCerca = 0;
        int pixeles11EncontradosMedio = 0;
        int pixeles11EncontradosLejos = 0;
        // Recorre la imagen cada 3 píxeles y cuenta los colores de lluvia dentro del círculo del radar
        for (int x=5; x < imagen.getWidth();x+=3) {
            // Both loops start at 5, and rows stop 30 pixels above the bottom edge.
            for (int y=5; y < imagen.getHeight()-30;y+=3) {
                // Integer.toHexString yields lowercase digits without leading zeros. Each COLORn
                // is compared with equalsIgnoreCase, and is written as eight digits with alpha FF,
                // so only fully opaque pixels of that exact ARGB value match. COLOR4 alone is
                // matched by its last six digits, its colour at any alpha.
                String valorHex = Integer.toHexString(imagen.getPixel(x, y));
                // Euclidean distance in pixels from the centre. Example: with the centre at (250,
                // 250), point (305, 251) gives √(55² + 1²) ≈ 55.0, which is not below CERCA (50)
                // but is below LEJOS (100), so it counts as middle.
                double distancia = Math.sqrt(((centrox - x) * (centrox - x)) + ((centroy - y) * (centroy - y)));
                boolean tratarPixel = false;
                // Only points strictly inside the circle of radius centrox are counted, and the
                // corners are skipped. Because of this test, the final distancia < centrox branch
                // in each colour case always holds.
                if (distancia < centrox) {
                    tratarPixel = true;
                }
                if (tratarPixel) {
                    // The chain tests the colours in order and stops at the first match, so each
                    // point adds to at most one counter. cantidad grows by 12 for COLOR1 up to 72
                    // for COLOR11, in steps of 6.
                    if (valorHex.equalsIgnoreCase(COLOR1)) {
                        cantidad += 12;
                        if (distancia < CERCA) {
                            pixeles1EncontradosCerca += 1;
                        } else if (distancia < LEJOS) {
                            pixeles1EncontradosMedio += 1;
                        } else if (distancia < centrox) {
                            pixeles1EncontradosLejos += 1;
                        }
                    } else if (valorHex.equalsIgnoreCase(COLOR2)) {
                        cantidad += 18;
                        if (distancia < CERCA) {
                            pixeles2EncontradosCerca += 1;
                        } else if (distancia < LEJOS) {
                            pixeles2EncontradosMedio += 1;
                        } else if (distancia < centrox) {
                            pixeles2EncontradosLejos += 1;
                        }
                    } else if (valorHex.equalsIgnoreCase(COLOR3)) {
                        cantidad += 24;
                        if (distancia < CERCA) {
                            pixeles3EncontradosCerca += 1;
                        } else if (distancia < LEJOS) {
                            pixeles3EncontradosMedio += 1;
                        } else if (distancia < centrox) {
                            pixeles3EncontradosLejos += 1;
                        }
                    } else if (valorHex.endsWith(COLOR4.substring(2))) {
                        cantidad += 30;
                        if (distancia < CERCA) {
                            pixeles4EncontradosCerca += 1;
                        } else if (distancia < LEJOS) {
                            pixeles4EncontradosMedio += 1;
                        } else if (distancia < centrox) {
                            pixeles4EncontradosLejos += 1;
                        }
                    } else if (valorHex.equalsIgnoreCase(COLOR5)) {
                        cantidad += 36;
                        if (distancia < CERCA) {
                            pixeles5EncontradosCerca += 1;
                        } else if (distancia < LEJOS) {
                            pixeles5EncontradosMedio += 1;
                        } else if (distancia < centrox) {
                            pixeles5EncontradosLejos += 1;
                        }
                    } else if (valorHex.equalsIgnoreCase(COLOR6)) {
                        cantidad += 42;
                        if (distancia < CERCA) {
                            pixeles6EncontradosCerca += 1;
                        } else if (distancia < LEJOS) {
                            pixeles6EncontradosMedio += 1;
                        } else if (distancia < centrox) {
                            pixeles6EncontradosLejos += 1;
                        }
                    } else if (valorHex.equalsIgnoreCase(COLOR7)) {
                        cantidad += 48;
                        if (distancia < CERCA) {
                            pixeles7EncontradosCerca += 1;
                        } else if (distancia < LEJOS) {
                            pixeles7EncontradosMedio += 1;
                        } else if (distancia < centrox) {
                            pixeles7EncontradosLejos += 1;
                        }
                    } else if (valorHex.equalsIgnoreCase(COLOR8)) {
                        cantidad += 54;
                        if (distancia < CERCA) {
                            pixeles8EncontradosCerca += 1;
                        } else if (distancia < LEJOS) {
                            pixeles8EncontradosMedio += 1;
                        } else if (distancia < centrox) {
                            pixeles8EncontradosLejos += 1;
                        }
                    } else if (valorHex.equalsIgnoreCase(COLOR9)) {
                        cantidad += 60;
                        if (distancia < CERCA) {
                            pixeles9EncontradosCerca += 1;
                        } else if (distancia < LEJOS) {
                            pixeles9EncontradosMedio += 1;
                        } else if (distancia < centrox) {
                            pixeles9EncontradosLejos += 1;
                        }
                    } else if (valorHex.equalsIgnoreCase(COLOR10)) {
                        cantidad += 66;
                        if (distancia < CERCA) {
                            pixeles10EncontradosCerca += 1;
                        } else if (distancia < LEJOS) {
                            pixeles10EncontradosMedio += 1;
                        } else if (distancia < centrox) {
                            pixeles10EncontradosLejos += 1;
                        }
                    } else if (valorHex.equalsIgnoreCase(COLOR11)) {
                        cantidad += 72;
                        if (distancia < CERCA) {
                            pixeles11EncontradosCerca += 1;
                        } else if (distancia < LEJOS) {
                            pixeles11EncontradosMedio += 1;
                        } else if (distancia < centrox) {
                            pixeles11EncontradosLejos += 1;
                        }
                    }
                }                
            }
        }

        // resultado is rebuilt from empty on each call, with one line for each group and ring that
        // passes a threshold.
        resultado = "";

        //medio entre pequeña y mediana nubes dispersas fuertes cerca
        if (pixeles6EncontradosCerca > GRANDE || pixeles7EncontradosCerca > GRANDE || pixeles8EncontradosCerca > GRANDE) {
            resultado += "Está lloviendo fuerte cerca. Es una nube grande.\n";
            alarmaFuerteGrandeCerca = true;
        } else if ((pixeles6EncontradosCerca > MEDIANA && pixeles6EncontradosCerca <= GRANDE) ||
                (pixeles7EncontradosCerca > MEDIANA && pixeles7EncontradosCerca <= GRANDE) ||
                (pixeles8EncontradosCerca > MEDIANA && pixeles8EncontradosCerca <= GRANDE)) {
            resultado += "Está lloviendo fuerte cerca. Es una nube mediana.\n";
            alarmaFuerteMedianaCerca = true;
        } else if ((pixeles6EncontradosCerca > PEQUE && pixeles6EncontradosCerca <= MEDIANA) ||
                (pixeles7EncontradosCerca > PEQUE && pixeles7EncontradosCerca <= MEDIANA) ||
                (pixeles8EncontradosCerca > PEQUE && pixeles8EncontradosCerca <= MEDIANA)) {
            resultado += "Está lloviendo fuerte cerca. Es una nube pequeña.\n";
            alarmaFuertePequeCerca = true;
        }

        //muy fuertes nubes dispersas cerca
        if (pixeles9EncontradosCerca > GRANDE || pixeles10EncontradosCerca > GRANDE || pixeles11EncontradosCerca > GRANDE) {
            resultado += "Está lloviendo torrencialmente cerca. Es una nube grande.\n";
            alarmaFuerteGrandeCerca = true;
        } else if ((pixeles9EncontradosCerca > MEDIANA && pixeles9EncontradosCerca <= GRANDE) ||
                (pixeles10EncontradosCerca > MEDIANA && pixeles10EncontradosCerca <= GRANDE) ||
                (pixeles11EncontradosCerca > MEDIANA && pixeles11EncontradosCerca <= GRANDE)) {
            
            resultado += "Está lloviendo torrencialmente cerca. Es una nube mediana.\n";
            alarmaFuerteMedianaCerca = true;
        } else if ((pixeles9EncontradosCerca > PEQUE && pixeles9EncontradosCerca <= MEDIANA) ||
                (pixeles10EncontradosCerca > PEQUE && pixeles10EncontradosCerca <= MEDIANA) ||
                (pixeles11EncontradosCerca > PEQUE && pixeles11EncontradosCerca <= MEDIANA)) {
            resultado += "Está lloviendo torrencialmente cerca. Es una nube pequeña.\n";
            alarmaFuertePequeCerca = true;
        }

        // medio entre mediana y pequeña nubes dispersas moderadas cerca
        if (pixeles3EncontradosCerca > GRANDE || pixeles4EncontradosCerca > GRANDE || pixeles5EncontradosCerca > GRANDE) {
             resultado += "Está lloviendo moderadamente cerca. Es una nube grande.\n";
             alarmaModeradaGrandeCerca = true;
        } else if ((pixeles3EncontradosCerca > MEDIANA && pixeles3EncontradosCerca <= GRANDE)
                || (pixeles4EncontradosCerca > MEDIANA && pixeles4EncontradosCerca <= GRANDE) ||
                (pixeles5EncontradosCerca > MEDIANA && pixeles5EncontradosCerca <= GRANDE)) {
            resultado += "Está lloviendo moderadamente cerca. Es una nube mediana.\n";
            alarmaModeradaMedianaCerca = true;
        } else if ((pixeles3EncontradosCerca > PEQUE && pixeles3EncontradosCerca <= MEDIANA)
                || (pixeles4EncontradosCerca > PEQUE && pixeles4EncontradosCerca <= MEDIANA) ||
                (pixeles5EncontradosCerca > PEQUE && pixeles5EncontradosCerca <= MEDIANA)) {
            resultado += "Está lloviendo moderadamente cerca. Es una nube pequeña.\n";
            alarmaModeradaPequeCerca = true;
        }
        //débiles nubes dispersas cerca   
        if (pixeles1EncontradosCerca > GRANDE || pixeles2EncontradosCerca > GRANDE) {
            resultado += "Está lloviendo débilmente cerca. Es una nube grande.\n";
            alarmaDebilGrandeCerca = true;
        } else if ((pixeles1EncontradosCerca > MEDIANA && pixeles1EncontradosCerca <= GRANDE) ||
                (pixeles2EncontradosCerca > MEDIANA && pixeles2EncontradosCerca <= GRANDE)) {
            resultado += "Está lloviendo débilmente cerca. Es una nube mediana.\n";
            alarmaDebilMedianaCerca = true;
        } else if ((pixeles1EncontradosCerca > PEQUE && pixeles1EncontradosCerca <= MEDIANA) ||
                (pixeles2EncontradosCerca > PEQUE && pixeles2EncontradosCerca <= MEDIANA)) {
            resultado += "Está lloviendo débilmente cerca. Es una nube pequeña.\n";
            alarmaDebilPequeCerca = true;
        }
        // medio entre pequeña y mediana nubes dispersas fuertes medio
        if (pixeles6EncontradosMedio > GRANDE || pixeles7EncontradosMedio > GRANDE || pixeles8EncontradosMedio > GRANDE) {
            resultado += "Está lloviendo fuerte a más de 100 kms. Es una nube grande.\n";
            alarmaFuerteGrandeMedio = true;
        } else if ((pixeles6EncontradosMedio > MEDIANA && pixeles6EncontradosMedio <= GRANDE) ||
                (pixeles7EncontradosMedio > MEDIANA && pixeles7EncontradosMedio <= GRANDE) ||
                (pixeles8EncontradosMedio > MEDIANA && pixeles8EncontradosMedio <= GRANDE)) {
            resultado += "Está lloviendo fuerte a más de 100 kms. Es una nube mediana.\n";
            alarmaFuerteMedianaMedio = true;
        } else if ((pixeles6EncontradosMedio > PEQUE && pixeles6EncontradosMedio <= MEDIANA) ||
                (pixeles7EncontradosMedio > PEQUE && pixeles7EncontradosMedio <= MEDIANA) ||
                (pixeles8EncontradosMedio > PEQUE && pixeles8EncontradosMedio <= MEDIANA)) {
            resultado += "Está lloviendo fuerte a más de 100 kms. Es una nube pequeña.\n";
            alarmaFuertePequeMedio = true;
        }

        //muy fuertes nubes dispersas medio
        if (pixeles9EncontradosMedio > GRANDE || pixeles10EncontradosMedio > GRANDE || pixeles11EncontradosMedio > GRANDE) {
            resultado += "Está lloviendo torrencialmente a más de 100 kms. Es una nube grande.\n";
            alarmaFuerteGrandeMedio = true;
        } else if ((pixeles9EncontradosMedio > MEDIANA && pixeles9EncontradosMedio <= GRANDE) ||
                (pixeles10EncontradosMedio > MEDIANA && pixeles10EncontradosMedio <= GRANDE) ||
                (pixeles11EncontradosMedio > MEDIANA && pixeles11EncontradosMedio <= GRANDE)) {
            resultado += "Está lloviendo torrencialmente a más de 100 kms. Es una nube mediana.\n";
            alarmaFuerteMedianaMedio = true;
        } else if ((pixeles9EncontradosMedio > PEQUE && pixeles9EncontradosMedio <= MEDIANA) ||
                (pixeles10EncontradosMedio > PEQUE && pixeles10EncontradosMedio <= MEDIANA) ||
                (pixeles11EncontradosMedio > PEQUE && pixeles11EncontradosMedio <= MEDIANA)) {
            resultado += "Está lloviendo torrencialmente a más de 100 kms. Es una nube pequeña.\n";
            alarmaFuertePequeMedio = true;
        }

        //medio entre mediana y pequeña nubes dispersas moderadas medio
        if (pixeles3EncontradosMedio > GRANDE || pixeles4EncontradosMedio > GRANDE || pixeles5EncontradosMedio > GRANDE) {
            resultado += "Está lloviendo moderadamente a más de 100 kms. Es una nube grande.\n";
            alarmaModeradaGrandeMedio = true;
        } else if ((pixeles3EncontradosMedio > MEDIANA && pixeles3EncontradosMedio <= GRANDE) ||
                (pixeles4EncontradosMedio > MEDIANA && pixeles4EncontradosMedio <= GRANDE) ||
                (pixeles5EncontradosMedio > MEDIANA && pixeles5EncontradosMedio <= GRANDE)) {
            resultado += "Está lloviendo moderadamente a más de 100 kms. Es una nube mediana.\n";
            alarmaModeradaMedianaMedio = true;
        } else if ((pixeles3EncontradosMedio > PEQUE && pixeles3EncontradosMedio <= MEDIANA) ||
                (pixeles4EncontradosMedio > PEQUE && pixeles4EncontradosMedio <= MEDIANA) ||
                (pixeles5EncontradosMedio > PEQUE && pixeles5EncontradosMedio <= MEDIANA)) {
            resultado += "Está lloviendo moderadamente a más de 100 kms. Es una nube pequeña.\n";
            alarmaModeradaPequeMedio = true;
        }
        //débiles nubes dispersas medio
        if (pixeles1EncontradosMedio > GRANDE || pixeles2EncontradosMedio > GRANDE) {
            resultado += "Está lloviendo débilmente a más de 100 kms. Es una nube grande.\n";
            alarmaDebilGrandeMedio = true;
        } else if ((pixeles1EncontradosMedio > MEDIANA && pixeles1EncontradosMedio <= GRANDE) ||
                (pixeles2EncontradosMedio > MEDIANA && pixeles2EncontradosMedio <= GRANDE)) {
            resultado += "Está lloviendo débilmente a más de 100 kms. Es una nube mediana.\n";
            alarmaDebilMedianaMedio = true;
        } else if ((pixeles1EncontradosMedio > PEQUE && pixeles1EncontradosMedio <= MEDIANA) ||
                (pixeles2EncontradosMedio > PEQUE && pixeles2EncontradosMedio <= MEDIANA)) {
            resultado += "Está lloviendo débilmente a más de 100 kms. Es una nube pequeña.\n";
            alarmaDebilPequeMedio = true;
        }

        //medio entre pequeña y mediana nubes dispersas fuertes lejos
        if (pixeles6EncontradosLejos > GRANDE || pixeles7EncontradosLejos > GRANDE || pixeles8EncontradosLejos > GRANDE) {
            resultado += "Está lloviendo fuerte lejos. Es una nube grande.\n";
            alarmaFuerteGrandeLejos = true;
        } else if ((pixeles6EncontradosLejos > MEDIANA && pixeles6EncontradosLejos <= GRANDE) ||
                (pixeles7EncontradosLejos > MEDIANA && pixeles7EncontradosLejos <= GRANDE) ||
                (pixeles8EncontradosLejos > MEDIANA && pixeles8EncontradosLejos <= GRANDE)) {
            resultado += "Está lloviendo fuerte lejos. Es una nube mediana.\n";
            alarmaFuerteMedianaLejos = true;
        } else if ((pixeles6EncontradosLejos > PEQUE && pixeles6EncontradosLejos <= MEDIANA) ||
                (pixeles7EncontradosLejos > PEQUE && pixeles7EncontradosLejos <= MEDIANA) ||
                (pixeles8EncontradosLejos > PEQUE && pixeles8EncontradosLejos <= MEDIANA)) {
            resultado += "Está lloviendo fuerte lejos. Es una nube pequeña.\n";
            alarmaFuertePequeLejos = true;
        }

        //muy fuertes nubes dispersas lejos
        if (pixeles9EncontradosLejos > GRANDE || pixeles10EncontradosLejos > GRANDE || pixeles11EncontradosLejos > GRANDE) {
            resultado += "Está lloviendo torrencialmente lejos. Es una nube grande.\n";
            alarmaFuerteGrandeLejos = true;
        } else if ((pixeles9EncontradosLejos > MEDIANA && pixeles9EncontradosLejos <= GRANDE) ||
                (pixeles10EncontradosLejos > MEDIANA && pixeles10EncontradosLejos <= GRANDE) ||
                (pixeles11EncontradosLejos > MEDIANA && pixeles11EncontradosLejos <= GRANDE)) {
            resultado += "Está lloviendo torrencialmente lejos. Es una nube mediana.\n";
            alarmaFuerteMedianaLejos = true;
        } else if ((pixeles9EncontradosLejos > PEQUE && pixeles9EncontradosLejos <= MEDIANA) ||
                (pixeles10EncontradosLejos > PEQUE && pixeles10EncontradosLejos <= MEDIANA) ||
                (pixeles11EncontradosLejos > PEQUE && pixeles11EncontradosLejos <= MEDIANA)) {
            resultado += "Está lloviendo torrencialmente lejos. Es una nube pequeña.\n";
            alarmaFuertePequeLejos = true;
        }

        //medio entre mediana y pequeña nubes dispersas moderadas lejos
        if (pixeles3EncontradosLejos > GRANDE || pixeles4EncontradosLejos > GRANDE || pixeles5EncontradosLejos > GRANDE) {
            resultado += "Está lloviendo moderadamente lejos. Es una nube grande.\n";
            alarmaModeradaGrandeLejos = true;
        } else if ((pixeles3EncontradosLejos > MEDIANA && pixeles3EncontradosLejos <= GRANDE) ||
                (pixeles4EncontradosLejos > MEDIANA && pixeles4EncontradosLejos <= GRANDE) ||
                (pixeles5EncontradosLejos > MEDIANA && pixeles5EncontradosLejos <= GRANDE)) {
            resultado += "Está lloviendo moderadamente lejos. Es una nube mediana.\n";
            alarmaModeradaMedianaLejos = true;
        } else if ((pixeles3EncontradosLejos > PEQUE && pixeles3EncontradosLejos <= MEDIANA) ||
                (pixeles4EncontradosLejos > PEQUE && pixeles4EncontradosLejos <= MEDIANA) ||
                (pixeles5EncontradosLejos > PEQUE && pixeles5EncontradosLejos <= MEDIANA)) {
            resultado += "Está lloviendo moderadamente lejos. Es una nube pequeña.\n";
            alarmaModeradaPequeLejos = true;
        }

        //débiles nubes dispersas lejos
        if (pixeles1EncontradosLejos > GRANDE || pixeles2EncontradosLejos > GRANDE) {
            resultado += "Está lloviendo débilmente lejos. Es una nube grande.\n";
            alarmaDebilGrandeLejos = true;
        } else if ((pixeles1EncontradosLejos > MEDIANA && pixeles1EncontradosLejos <= GRANDE) ||
                (pixeles2EncontradosLejos > MEDIANA && pixeles2EncontradosLejos <= GRANDE)) {
            resultado += "Está lloviendo débilmente lejos. Es una nube mediana.\n";
            alarmaDebilMedianaLejos = true;
        } else if ((pixeles1EncontradosLejos > PEQUE && pixeles1EncontradosLejos <= MEDIANA) ||
                (pixeles2EncontradosLejos > PEQUE && pixeles2EncontradosLejos <= MEDIANA)) {
            resultado += "Está lloviendo débilmente lejos. Es una nube pequeña.\n";
            alarmaDebilPequeLejos = true;
        }

        // When no group in any ring passes a threshold, resultado gets a fixed no-rain sentence.
        if (resultado.equals("")) {
            resultado = "No está lloviendo.";
        } 
    }

    /**
     * Returns the icon for the first flag that is set, in a fixed order: near, then middle, then
     * far. Within each ring the order is strong, moderate, weak, each from large to small.
     * Example: if alarmaModeradaPequeCerca and alarmaFuerteGrandeLejos are both set, the near flag
     * comes first and the icon is pequemedio. With no flag set, the icon is sol.
     */
    public int gestionarIconoAlarma () {
        int icono;
        if (alarmaFuerteGrandeCerca) icono = R.drawable.grandemucha;
        else if (alarmaFuerteMedianaCerca) icono = R.drawable.medianamucha;
        else if (alarmaFuertePequeCerca) icono = R.drawable.pequemucha;
        else if (alarmaModeradaGrandeCerca) icono = R.drawable.grandemedio;
        else if (alarmaModeradaMedianaCerca) icono = R.drawable.medianamedio;
        else if (alarmaModeradaPequeCerca) icono = R.drawable.pequemedio;
        else if (alarmaDebilGrandeCerca) icono = R.drawable.grandepoca;
        else if (alarmaDebilMedianaCerca) icono = R.drawable.medianapoca;
        else if (alarmaDebilPequeCerca) icono = R.drawable.pequepoca;
        else if (alarmaFuerteGrandeMedio) icono = R.drawable.nube;
        else if (alarmaFuerteMedianaMedio) icono = R.drawable.nube;
        else if (alarmaFuertePequeMedio) icono = R.drawable.nube;
        else if (alarmaModeradaGrandeMedio) icono = R.drawable.nube;
        else if (alarmaModeradaMedianaMedio) icono = R.drawable.nube;
        else if (alarmaModeradaPequeMedio) icono = R.drawable.solnubesgrandes;
        else if (alarmaDebilGrandeMedio) icono = R.drawable.solnubesgrandes;
        else if (alarmaDebilMedianaMedio) icono = R.drawable.solnubesgrandes;
        else if (alarmaDebilPequeMedio) icono = R.drawable.solnubesgrandes;
        else if (alarmaFuerteGrandeLejos) icono = R.drawable.solnubesgrandes;
        else if (alarmaFuerteMedianaLejos) icono = R.drawable.solnubesgrandes;
        else if (alarmaFuertePequeLejos) icono = R.drawable.solnubesgrandes;
        else if (alarmaModeradaGrandeLejos) icono = R.drawable.solnubesgrandes;
        else if (alarmaModeradaMedianaLejos) icono = R.drawable.solnubespeques;
        else if (alarmaModeradaPequeLejos) icono = R.drawable.solnubespeques;
        else if (alarmaDebilGrandeLejos) icono = R.drawable.solnubegrande;
        else if (alarmaDebilMedianaLejos) icono = R.drawable.solnubemediana;
        else if (alarmaDebilPequeLejos) icono = R.drawable.solnubepeque;
        else icono = R.drawable.sol;
        return icono;
    }

    /**
     * Reads only the near-ring flags, in the same order as gestionarIconoAlarma. If rain is found
     * only in the middle or far ring, this returns the no-rain-near text even though the icon
     * shows rain.
     */
    public String gestionarTextoAlarma () {
        String texto;
        if (alarmaFuerteGrandeCerca) texto = "Está lloviendo fuerte cerca. Es una nube grande.";
        else if (alarmaFuerteMedianaCerca) texto = "Está lloviendo fuerte cerca. Es una nube mediana.";
        else if (alarmaFuertePequeCerca) texto = "Está lloviendo fuerte cerca. Es una nube pequeña.";
        else if (alarmaModeradaGrandeCerca) texto = "Está lloviendo moderadamente cerca. Es una nube grande.";
        else if (alarmaModeradaMedianaCerca) texto = "Está lloviendo moderadamente cerca. Es una nube mediana.";
        else if (alarmaModeradaPequeCerca) texto = "Está lloviendo moderadamente cerca. Es una nube pequeña.";
        else if (alarmaDebilGrandeCerca) texto = "Está lloviendo débilmente cerca. Es una nube grande.";
        else if (alarmaDebilMedianaCerca) texto = "Está lloviendo débilmente cerca. Es una nube mediana.";
        else if (alarmaDebilPequeCerca) texto = "Está lloviendo débilmente cerca. Es una nube pequeña.";
        else texto = "No está lloviendo cerca.";
        return texto;
    }

    /**
     * Chooses the raw sound resource. Snow wins when the stored altitude exceeds the stored snow
     * level. Otherwise the strongest near-ring intensity decides, and pajaros is used when no near
     * flag is set.
     */
    public int gestionarSonidoAlarma () {
        int intAltitud = 0;
        int intCotaNieve = 0;
        SharedPreferences settings = getSharedPreferences("perfil", Activity.MODE_PRIVATE);
        String altitud = settings.getString("altitud", "");
        String cotaNieve = settings.getString("cotaNieve", "");
        // The altitude number is the text before the character that precedes the first "m", so
        // exactly one character must sit between the number and the unit. Example: "850 m" gives
        // indexOf("m") = 4 and substring(0, 3) = "850". An empty value leaves 0.
        if (!altitud.equals(""))  {
            intAltitud = new Integer (altitud.substring(0, altitud.indexOf("m") - 1)).intValue();
        }
        if (!cotaNieve.equals(""))  {
           // The snow level is parsed as a plain integer string, and an empty value leaves 0.
           intCotaNieve = new Integer (cotaNieve).intValue();
        }
        int sonido;      
        // The snow test runs first and ignores the rain flags. Example: altitude 850 and snow
        // level 600 give 850 > 600, so the sound is nieve even with no rain. With both values
        // empty, 0 > 0 is false and the rain flags decide.
        if (intAltitud > intCotaNieve) {
            sonido = R.raw.nieve; // el sonido de alarma sera de nieve
        } else if (alarmaFuerteGrandeCerca || alarmaFuerteMedianaCerca || alarmaFuertePequeCerca) {
            sonido = R.raw.fuerte;
        } else if (alarmaModeradaGrandeCerca || alarmaModeradaMedianaCerca || alarmaModeradaPequeCerca) {
            sonido = R.raw.moderada;
        } else if (alarmaDebilGrandeCerca || alarmaDebilMedianaCerca || alarmaDebilPequeCerca) {
            sonido = R.raw.suave;
        } else {
            sonido = R.raw.pajaros;
        }
        return sonido;
    }

    /**
     * Returns the weekday as Calendar.SUNDAY (1) to SATURDAY (7), using a calendar in the default
     * time zone, so the day follows the device's local date.
     */
    public static int getDayOfTheWeek(Date d) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(d);
        return cal.get(Calendar.DAY_OF_WEEK);
    }
}
