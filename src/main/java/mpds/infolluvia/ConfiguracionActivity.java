/*
 * Shows and saves the rain-alert settings: alarm time, weekdays, notification switch and reference
 * locality, all kept in the private "perfil" preferences as "S"/"N" flags or text. onCreate fills
 * the widgets from those preferences. The locality comes from a GeographySelector dialog or, when
 * automatic location is checked, from the ObtenerLocalizacion activity, whose result arrives in
 * onActivityResult under request code 1. Saving writes the settings; with notifications on, it
 * validates them, swaps any pending Notificador alarm for a one-shot RTC_WAKEUP alarm at the next
 * occurrence of the chosen time, and stores the days. If the locality changed since the screen
 * opened, ConsultarServicios runs first (request code 0) and its success stores the forecast
 * before finishing; otherwise the activity finishes at once with RESULT_OK.
 */
package mpds.infolluvia;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public class ConfiguracionActivity extends FragmentActivity implements GeographyListener
{
    /**
     * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000. This fits in an int before it is
     * widened to long. It pushes an alarm time that has already passed today to the same time
     * tomorrow.
     */
    protected static final long VEINTICUATROHORAS = 1000 * 60 * 60 * 24;
    /**
     * Date of the last forecast as a yyyymmdd int, loaded in onCreate. It is static, so it stays
     * visible after the activity is gone; 0 means none has been stored.
     */
    static int diaCalculoPrediccion;
    private TimePicker tpAlarma;
    private CheckBox cbNotificaciones, cbLunes, cbMartes, cbMiercoles, cbJueves, cbViernes, cbSabado,
            cbDomingo, cbLocalizacionAutomatica;
    private TextView tvLocalizacion;
    private Button guardar;
    private Button btLocalizacion;
    /**
     * PendingIntent that starts Notificador, built on save. It is public static so other code can
     * cancel the same alarm. Before it is first built it is null.
     */
    public static PendingIntent notificador;

    /*
     * Variables de estado (guardadas en las preferencias) de tal manera que no desaparezcan tras cerrar las actividades
     * y abrlas de nuevo.
     */
    static String permitirNotificaciones = "S";
    /**
     * "S" or "N", mirroring the automatic-location checkbox. It is loaded in onCreate but not
     * written back from here.
     */
    static String localizacionAutomatica = "N";
    static String localizacion = "";
    /**
     * Locality text shown when the screen opened, which may be the placeholder. Saving compares
     * the current text against it to decide whether a new forecast is needed.
     */
    static String localizacionInicial = "";

    /**
     * Builds the modal dialogs used for validation errors, connection errors and the back-key
     * confirmation.
     */
    AlertaBuider alerta = new AlertaBuider();

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Window features must be requested before setContentView, so this call has to stay ahead
        // of it.
        requestWindowFeature( Window.FEATURE_NO_TITLE );

        setContentView( R.layout.configuracion );

        tpAlarma = (TimePicker) findViewById( R.id.tpAlarma );
        cbNotificaciones = (CheckBox) findViewById( R.id.cbNotificaciones );
        cbLocalizacionAutomatica = (CheckBox) findViewById( R.id.cbLocalizacionAutomatica );
        tvLocalizacion = (TextView) findViewById( R.id.tvLocalizacion );
        btLocalizacion = (Button) findViewById( R.id.btLocalizacion );
        cbLunes = (CheckBox) findViewById( R.id.lunes );
        cbMartes = (CheckBox) findViewById( R.id.martes );
        cbMiercoles = (CheckBox) findViewById( R.id.miercoles );
        cbJueves = (CheckBox) findViewById( R.id.jueves );
        cbViernes = (CheckBox) findViewById( R.id.viernes );
        cbSabado = (CheckBox) findViewById( R.id.sabado );
        cbDomingo = (CheckBox) findViewById( R.id.domingo );

        // Switched to 24-hour view before the stored hour is applied, so hours 0–23 show as
        // stored.
        tpAlarma.setIs24HourView( true );

        /*
         * Obtenemos las preferencias con la fecha y hora guardadas para llamar al servicio.
         */
        SharedPreferences settings = getSharedPreferences( "perfil", MODE_PRIVATE );
        // Time parts are stored as strings written from Integer.toString on save. An empty default
        // means no alarm time has ever been saved.
        String horaAlarma = settings.getString( "horaAlarma", "" );
        String minutoAlarma = settings.getString( "minutoAlarma", "" );
        diaCalculoPrediccion = settings.getInt("diaCalculoPrediccion", 0);

        /*
         * En caso de que la hora de alarma aún no se haya configurado se nos muestra la hora por defecto, en caso de no
         * ser así la recupera de las preferencias.
         */
        if ( horaAlarma.equals( "" ) )
        {
            // First-run default is 09:00.
            tpAlarma.setCurrentHour( 9 );
            tpAlarma.setCurrentMinute( 0 );
        }
        else
        {
            // Parses the strings written by the save handler back into the picker; for example,
            // "7" and "30" become 07:30.
            tpAlarma.setCurrentHour( new Integer( horaAlarma ) );
            tpAlarma.setCurrentMinute( new Integer( minutoAlarma ) );
        }

        // Day flags use one-letter keys (l, m, x, j, v, s, d). Monday to Friday default to "S" and
        // Saturday and Sunday to "N", so a fresh install shows weekdays checked.
        if ( settings.getString( "l", "S" ).equalsIgnoreCase( "S" ) )
            cbLunes.setChecked( true );
        else
            cbLunes.setChecked( false );

        if ( settings.getString( "m", "S" ).equalsIgnoreCase( "S" ) )
            cbMartes.setChecked( true );
        else
            cbMartes.setChecked( false );

        if ( settings.getString( "x", "S" ).equalsIgnoreCase( "S" ) )
            cbMiercoles.setChecked( true );
        else
            cbMiercoles.setChecked( false );

        if ( settings.getString( "j", "S" ).equalsIgnoreCase( "S" ) )
            cbJueves.setChecked( true );
        else
            cbJueves.setChecked( false );

        if ( settings.getString( "v", "S" ).equalsIgnoreCase( "S" ) )
            cbViernes.setChecked( true );
        else
            cbViernes.setChecked( false );

        if ( settings.getString( "s", "N" ).equalsIgnoreCase( "S" ) )
            cbSabado.setChecked( true );
        else
            cbSabado.setChecked( false );

        if ( settings.getString( "d", "N" ).equalsIgnoreCase( "S" ) )
            cbDomingo.setChecked( true );
        else
            cbDomingo.setChecked( false );

        permitirNotificaciones = settings.getString( "notificaciones", "S" );

        if ( permitirNotificaciones.equalsIgnoreCase( "S" ) )
            cbNotificaciones.setChecked( true );
        else
            cbNotificaciones.setChecked( false );

        localizacionAutomatica = settings.getString( "localizacionAutomatica", "N" );

        if ( localizacionAutomatica.equalsIgnoreCase( "S" ) )
            cbLocalizacionAutomatica.setChecked( true );
        else
            cbLocalizacionAutomatica.setChecked( false );

        localizacion = settings.getString( "localizacion", "" );

        // An empty stored locality shows a placeholder. The save handler later spots this
        // placeholder through its word "referencia".
        if ( localizacion.equalsIgnoreCase( "" ) )
            tvLocalizacion.setText( "Selecciona tu localidad más próxima de referencia" );
        else
            tvLocalizacion.setText( localizacion );

        localizacionInicial = tvLocalizacion.getText().toString();

        /*
         * Si el checkbox de localización automática está marcado, el botón de selección de ciudad se oculta y se
         * muestra en caso opuesto.
         */
        if ( cbLocalizacionAutomatica.isChecked() )
        {
            btLocalizacion.setVisibility( View.GONE );
        }
        else
        {
            btLocalizacion.setVisibility( View.VISIBLE );
        }

        // The listener is attached only after the saved state has been applied. Restoring a
        // checked box in onCreate therefore does not start a location lookup.
        cbLocalizacionAutomatica.setOnCheckedChangeListener( new myCheckBoxChnageClicker() );

        btLocalizacion.setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View v )
            {
                // The activity registers itself as the listener, so the chosen municipality comes
                // back through onGeographySelected and replaces the displayed text.
                GeographySelector gs = new GeographySelector( ConfiguracionActivity.this );
                gs.setOnGeograpySelectedListener( ConfiguracionActivity.this );
                FragmentManager fm = getSupportFragmentManager();
                gs.show( fm, "geographySelector" );
            }
        } );

        guardar = (Button) findViewById( R.id.guardar );

        guardar.setOnClickListener( new View.OnClickListener()
        {

            public void onClick( View v )
            {
                // Set when the displayed locality differs, ignoring case, from the one at start.
                // It decides between fetching a forecast and finishing straight away.
                boolean calcularPrediccion = false;

                SharedPreferences settings = getSharedPreferences( "perfil", MODE_PRIVATE );
                SharedPreferences.Editor editor = settings.edit();
                editor.putString( "horaAlarma", tpAlarma.getCurrentHour().toString() );
                editor.putString( "minutoAlarma", tpAlarma.getCurrentMinute().toString() );

                if ( cbNotificaciones.isChecked() )
                    editor.putString( "notificaciones", "S" );
                else
                    editor.putString( "notificaciones", "N" );

                if ( cbLocalizacionAutomatica.isChecked() )
                    editor.putString( "localizacionAutomatica", "S" );
                else
                    editor.putString( "localizacionAutomatica", "N" );

                if (!localizacionInicial.equalsIgnoreCase(tvLocalizacion.getText().toString()))
                    calcularPrediccion = true;

                // This first commit stores the time and both flags before validation. They stay
                // saved even when validation below shows an error and returns.
                editor.commit();

                /*
                 * Si se ha marcado el checkbox de activar el servicio se aplican los valores introducidos y se llama al
                 * servicio.
                 */
                if ( settings.getString( "notificaciones", "S" ).equalsIgnoreCase( "S" ) )
                {
                    // Validation rejects the save when no weekday is checked, or when the
                    // placeholder text is still shown. In either case a dialog appears and the
                    // activity stays open.
                    if ( !cbLunes.isChecked() && !cbMartes.isChecked() && !cbMiercoles.isChecked()
                            && !cbJueves.isChecked() && !cbViernes.isChecked() && !cbSabado.isChecked()
                            && !cbDomingo.isChecked() )
                    {
                        alerta.mostrarEmergenteSinAcciones( "Datos incorrectos", "Debe señalar al menos un día para la alarma", ConfiguracionActivity.this );
                    }
                    else if ( tvLocalizacion.getText().toString().contains( "referencia" ) )
                    {
                        alerta
                                .mostrarEmergenteSinAcciones( "Datos incorrectos", "Para activar la alarma debe seleccionar una localidad de referencia",
                                        ConfiguracionActivity.this );
                    }
                    else
                    {
                        /*
                         * Parar el servicio si se está corriendo porque si cambiamos la hora, después de llamar otra vez al
                         * servicio queda corriendo el de la alarma anterior.
                         */
                        if ( isMyServiceRunning() )
                        {
                            Intent svc = new Intent( ConfiguracionActivity.this, Notificador.class );
                            stopService( svc );
                            AlarmManager alarmManager = (AlarmManager) getSystemService( Context.ALARM_SERVICE );
                            alarmManager.cancel( notificador );
                            alarmManager.cancel( RecibidorArranque.notificador );
                        }

                        // we put here a way to call the alarm manager...
                        Intent myIntent = new Intent( ConfiguracionActivity.this, Notificador.class );
                        // Request code 0 with an Intent for the same component gives a
                        // PendingIntent that matches earlier ones. cancel can therefore remove
                        // alarms set before this call.
                        notificador = PendingIntent.getService( ConfiguracionActivity.this, 0, myIntent, 0 );
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis( System.currentTimeMillis() );
                        // set the calendar hour to the one you picked...
                        cal.set( Calendar.HOUR_OF_DAY, tpAlarma.getCurrentHour().intValue() );
                        cal.set( Calendar.MINUTE, tpAlarma.getCurrentMinute().intValue() );
                        cal.set( Calendar.SECOND, 0 );

                        // Example: at 10:30 with 09:00 picked, today 09:00:00 has already passed,
                        // so 86,400,000 ms is added and the alarm is set for tomorrow at 09:00.
                        // AlarmManager.set schedules a single, non-repeating delivery.
                        if ( cal.getTimeInMillis() < System.currentTimeMillis() )
                            cal.setTimeInMillis( cal.getTimeInMillis() + VEINTICUATROHORAS );

                        AlarmManager alarmManager = (AlarmManager) getSystemService( Context.ALARM_SERVICE );
                        alarmManager.cancel( RecibidorArranque.notificador );
                        alarmManager.cancel( notificador );
                        alarmManager.set( AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), notificador );

                        // The next alarm time and the day flags are added after the first commit,
                        // so the second commit below is needed to store them.
                        editor.putLong( "proximaAlarma", cal.getTimeInMillis() );

                        if ( cbLunes.isChecked() )
                            editor.putString( "l", "S" );
                        else
                            editor.putString( "l", "N" );

                        if ( cbMartes.isChecked() )
                            editor.putString( "m", "S" );
                        else
                            editor.putString( "m", "N" );

                        if ( cbMiercoles.isChecked() )
                            editor.putString( "x", "S" );
                        else
                            editor.putString( "x", "N" );

                        if ( cbJueves.isChecked() )
                            editor.putString( "j", "S" );
                        else
                            editor.putString( "j", "N" );

                        if ( cbViernes.isChecked() )
                            editor.putString( "v", "S" );
                        else
                            editor.putString( "v", "N" );

                        if ( cbSabado.isChecked() )
                            editor.putString( "s", "S" );
                        else
                            editor.putString( "s", "N" );

                        if ( cbDomingo.isChecked() )
                            editor.putString( "d", "S" );
                        else
                            editor.putString( "d", "N" );

                        // Marks that the alarm time has just been changed, for whatever code reads
                        // this flag.
                        editor.putBoolean( "actualizarHoraAlarma", true );
                        editor.commit();

                        Toast.makeText( v.getContext(), "Alarma Activada", Toast.LENGTH_LONG ).show();

                        // A changed locality sends its text as "municipio" to ConsultarServicios
                        // with request code 0. finish then happens in onActivityResult after the
                        // forecast arrives.
                        if (calcularPrediccion)
                        {
                            Intent consultarServicios = new Intent( ConfiguracionActivity.this, ConsultarServicios.class );
                            Bundle bundle2 = new Bundle();
                            bundle2.putString( "procedencia", "configuracion" );
                            bundle2.putString( "municipio", tvLocalizacion.getText().toString() );
                            consultarServicios.putExtras( bundle2 );
                            startActivityForResult( consultarServicios, 0 );
                        }
                        else
                        {
                            Intent resultado = new Intent();
                            setResult( RESULT_OK, resultado );
                            finish();
                        }
                    }
                }
                else
                {

                    /*
                     * Si no se ha marcado el checkbox de activar la alarma se paran y se cancelan el servicio y la alarma.
                     */
                    Intent svc = new Intent( ConfiguracionActivity.this, Notificador.class );
                    stopService( svc );
                    // Built again, as when the alarm was set, so it is cancelled in a new process too.
                    notificador = PendingIntent.getService( ConfiguracionActivity.this, 0, new Intent( getBaseContext(), Notificador.class ), 0 );
                    AlarmManager alarmManager = (AlarmManager) getSystemService( Context.ALARM_SERVICE );
                    alarmManager.cancel( notificador );
                    alarmManager.cancel( RecibidorArranque.notificador );

                    Toast.makeText( v.getContext(), "Alarma Desactivada", Toast.LENGTH_LONG ).show();

                    // The locality is handled the same way as with notifications on: a changed
                    // locality still triggers a forecast request before the activity closes.
                    if (calcularPrediccion)
                    {
                        Intent consultarServicios = new Intent( ConfiguracionActivity.this, ConsultarServicios.class );
                        Bundle bundle2 = new Bundle();
                        bundle2.putString( "procedencia", "configuracion" );
                        bundle2.putString( "municipio", tvLocalizacion.getText().toString() );
                        consultarServicios.putExtras( bundle2 );
                        startActivityForResult( consultarServicios, 0 );
                    }
                    else
                    {
                        Intent resultado = new Intent();
                        setResult( RESULT_OK, resultado );
                        finish();
                    }
                }
            }
        } );
    }

    /**
     * Metodo que chequea si el servicio Notificador se está ejecutando.
     * @return true si se está ejecutando y false si no.
     */
    private boolean isMyServiceRunning()
    {
        // Scans every running service, since the limit is Integer.MAX_VALUE, and matches the fully
        // qualified class name of Notificador. The result is true if any entry matches.
        ActivityManager manager = (ActivityManager) getSystemService( Context.ACTIVITY_SERVICE );
        boolean running = false;
        for ( ActivityManager.RunningServiceInfo service : manager.getRunningServices( Integer.MAX_VALUE ) )
        {
            if ( Notificador.class.getName().equals( service.service.getClassName() ) )
            {
                running = true;
            }
        }
        return running;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        // Returns true only for the back key, which is consumed so the activity does not close
        // until the dialog is accepted. Other keys are reported as not handled, and this method
        // does not pass them to super.
        boolean procesado = true;

        switch ( keyCode )
        {
            case KeyEvent.KEYCODE_BACK :
                alerta.mostrarEmergente("Aviso", "No has guardado ningún cambio.\n" +
                        "¿Estás seguro de que quieres volver sin guardar nada?", this );

                // Depends on mostrarEmergente having built customDialog, whose layout contains an
                // R.id.aceptar button. Only that button gets a listener here.
                Button aceptar = (Button) alerta.customDialog.findViewById( R.id.aceptar );

                aceptar.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View view )
                    {
                        // Leaving without saving still reports RESULT_OK to the caller. Nothing in
                        // the preferences is changed on this path.
                        Intent resultado = new Intent();
                        setResult( RESULT_OK, resultado );
                        finish();
                        alerta.customDialog.dismiss();
                    }
                } );
                break;

            default :
                procesado = false;
                break;
        }

        return procesado;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );

        switch ( requestCode )
        {
            case 0 :
                if ( resultCode == RESULT_OK )
                {
                    // The forecast is read from the static Infolluvia.datosPrediccion filled by
                    // ConsultarServicios. A null getCpAemet skips all writes, but the activity
                    // still finishes with RESULT_OK.
                    if (Infolluvia.datosPrediccion.getCpAemet() != null)
                    {
                        SharedPreferences settings = getSharedPreferences( "perfil", MODE_PRIVATE );
                        SharedPreferences.Editor editor = settings.edit();

                        // This records the date (yyyymmdd) on which the forecast was computed.
                        // onCreate reads it back into diaCalculoPrediccion.
                        int hoy = Comun.getYearMonthDay(new Date());
                        editor.putInt("diaCalculoPrediccion", hoy);
                        editor.putString( "localizacion", Infolluvia.datosPrediccion.getLocalidad() );
                        editor.putString( "cp", Infolluvia.datosPrediccion.getCp() );
                        editor.putString( "cpAemet", Infolluvia.datosPrediccion.getCpAemet() );
                        editor.putString( "maxHoy", Infolluvia.datosPrediccion.getTmaxHoy() );
                        editor.putString( "minHoy", Infolluvia.datosPrediccion.getTminHoy() );
                        editor.putString( "maxManana", Infolluvia.datosPrediccion.getTmaxManana() );
                        editor.putString( "minManana", Infolluvia.datosPrediccion.getTminManana() );
                        editor.putString( "solSale", Infolluvia.datosPrediccion.getSolSale() );
                        editor.putString( "solPone", Infolluvia.datosPrediccion.getSolPone() );
                        editor.putString( "altitud", Infolluvia.datosPrediccion.getAltitud() );
                        editor.putString( "latitud", Infolluvia.datosPrediccion.getLatitud() );
                        editor.putString( "longitud", Infolluvia.datosPrediccion.getLongitud() );
                        editor.putString( "cotaNieve", Infolluvia.datosPrediccion.getCotaNieve() );
                        // The four period forecasts are written only when present. A null leaves
                        // the previously stored text for that period in place.
                        if (Infolluvia.datosPrediccion.getPredHoyDia() != null)
                            editor.putString( "predHoyDia", Infolluvia.datosPrediccion.getPredHoyDia() );
                        if (Infolluvia.datosPrediccion.getPredHoyNoche() != null)
                            editor.putString( "predHoyNoche", Infolluvia.datosPrediccion.getPredHoyNoche() );
                        if (Infolluvia.datosPrediccion.getPredMananaDia() != null)
                            editor.putString( "predMananaDia", Infolluvia.datosPrediccion.getPredMananaDia() );
                        if (Infolluvia.datosPrediccion.getPredMananaNoche() != null)
                            editor.putString( "predMananaNoche", Infolluvia.datosPrediccion.getPredMananaNoche() );

                        editor.commit();
                    }

                    Intent resultado = new Intent();
                    setResult( RESULT_OK, resultado );
                    finish();
                }
                else
                {
                    // A non-OK result leaves the activity open with the new locality still shown.
                    // Saving again triggers another forecast request.
                    alerta.mostrarEmergenteSinAcciones("Aviso",
                            "Ha habido un error de conexión. No ha sido posible obtener la predicción para la localidad seleccionada", this);
                }
                break;
            case 1 :
                if ( resultCode == RESULT_OK )
                {
                    // The "nombre" extra from ObtenerLocalizacion becomes the displayed locality.
                    // The next save then sees a changed locality if it differs from the one at
                    // start.
                    String localidad = data.getStringExtra( "nombre" );
                    tvLocalizacion.setText( localidad );
                }
                else
                {
                    alerta.mostrarEmergenteSinAcciones( "Aviso", "No ha sido posible obtener la localidad donde estás", this );
                }
                break;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged( Configuration nuevaconfig )
    {
        // Only delegates to the superclass; no widget state is adjusted here.
        super.onConfigurationChanged( nuevaconfig );
    }

    /**
     * Listener que actua cuando se marca el checkbox de obtener la ubicación de manera automática. Al hacerlo se
     * oculta el botón de selección de localidad y se lanza la obtención de la ubicación. Si se desmarca, se
     * muestra de nuevo el botón de selección de localidad.
     */
    class myCheckBoxChnageClicker implements CompoundButton.OnCheckedChangeListener
    {
        @Override
        public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
        {
            // A check starts ObtenerLocalizacion with request code 1, marked as coming from
            // "configuracion". Clearing the box only restores the selection button and keeps the
            // current locality text.
            if ( isChecked )
            {
                btLocalizacion.setVisibility( View.GONE );

                Intent obtenerLoc = new Intent( ConfiguracionActivity.this, ObtenerLocalizacion.class );
                Bundle bundle2 = new Bundle();
                bundle2.putString( "procedencia", "configuracion" );
                obtenerLoc.putExtras(bundle2);
                startActivityForResult( obtenerLoc, 1 );
            }
            else
            {
                btLocalizacion.setVisibility( View.VISIBLE );
            }
        }

    }

    @Override
    public void onGeographySelected( String municipio )
    {
        // Sets only the displayed text. Nothing is stored until save, where the change is detected
        // against localizacionInicial.
        tvLocalizacion.setText( municipio );
    }
}
