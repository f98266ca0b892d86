/*
 * Stand-in web server for every site Info Lluvia reads: aemet (radar, satellite and air-quality
 * pages and images, daily station summaries, municipal forecasts), Google's geocoding and elevation
 * services, the sunrise/sunset page, the app's notice server, the Cuéntalo server and the
 * connectivity check on google.es. It runs in-process and is reached through the JVM's proxy
 * settings, so no URL in the app changes; https is answered on a certificate made at start with the
 * JDK's keytool, which the run trusts. Every answer is computed from the request, the clock and the
 * data files in stubs/datos; unknown places, codes and paths answer 404 or an empty result.
 */
package servidor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class ServidorWeb {

    private static final String DATOS = "stubs/datos/";
    private static final long SLOT = 10 * 60 * 1000;
    private static final String[] DIAS = {"domingo", "lunes", "martes", "miercoles", "jueves", "viernes", "sabado"};
    private static ServidorWeb instancia;

    /** Data files by name (municipios, predicciones, lluvia, observaciones); a test may replace lines. */
    public final Map<String, List<String>> datos = new ConcurrentHashMap<>();
    /** Notice-server ids and the time last sent with each. */
    public final Map<String, String> registros = new ConcurrentHashMap<>();
    /** Cuéntalo reports received, decoded: texto|nombre|provincia. */
    public final List<String> informes = new CopyOnWriteArrayList<>();
    /** Paths requested, host and path, in order. */
    public final List<String> peticiones = new CopyOnWriteArrayList<>();
    /** Frames the radar pages list, the latest last; a test may lower it, as when a radar is behind. */
    public volatile int imagenesRadar = 24;

    private final ServerSocket socket;
    private final SSLContext tls;

    /** Starts the server once and points the JVM's proxies and trust at it. */
    public static synchronized ServidorWeb iniciar() throws Exception {
        if (instancia == null) {
            instancia = new ServidorWeb();
        }
        instancia.recargar();
        String puerto = String.valueOf(instancia.socket.getLocalPort());
        for (String esquema : new String[] {"http", "https"}) {
            System.setProperty(esquema + ".proxyHost", "127.0.0.1");
            System.setProperty(esquema + ".proxyPort", puerto);
            System.setProperty(esquema + ".nonProxyHosts", "");
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(instancia.tls.getSocketFactory());
        return instancia;
    }

    private ServidorWeb() throws Exception {
        File almacen = File.createTempFile("servidorweb", ".p12");
        almacen.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "servidor", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=maps.googleapis.com", "-ext", "SAN=dns:maps.googleapis.com",
                "-storetype", "PKCS12", "-keystore", almacen.getPath(), "-storepass", "servidorweb")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore claves = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(almacen)) {
            claves.load(in, "servidorweb".toCharArray());
        }
        almacen.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(claves, "servidorweb".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(claves);
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread aceptar = new Thread(() -> {
            while (true) {
                try {
                    Socket cliente = socket.accept();
                    Thread t = new Thread(() -> atender(cliente));
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "servidorweb");
        aceptar.setDaemon(true);
        aceptar.start();
    }

    /** Reads the data files again, dropping any lines a test put in their place, and lists every radar frame. */
    public void recargar() throws IOException {
        imagenesRadar = 24;
        for (String nombre : new String[] {"municipios", "predicciones", "lluvia", "observaciones"}) {
            List<String> lineas = new ArrayList<>();
            for (String l : Files.readAllLines(Paths.get(DATOS + nombre + ".txt"), StandardCharsets.UTF_8)) {
                if (!l.startsWith("#") && !l.isBlank()) {
                    lineas.add(l);
                }
            }
            datos.put(nombre, lineas);
        }
    }

    // ---- HTTP ----

    private void atender(Socket cliente) {
        try (Socket s = cliente) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String linea = in.readLine();
            if (linea == null) {
                return;
            }
            saltarCabeceras(in);
            String[] partes = linea.split(" ");
            if (partes[0].equals("CONNECT")) {
                String host = partes[1].substring(0, partes[1].indexOf(':'));
                s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                s.getOutputStream().flush();
                SSLSocket seguro = (SSLSocket) tls.getSocketFactory().createSocket(s, host, s.getPort(), true);
                seguro.setUseClientMode(false);
                BufferedReader inSeguro = new BufferedReader(new InputStreamReader(seguro.getInputStream(), StandardCharsets.ISO_8859_1));
                String pedida = inSeguro.readLine();
                saltarCabeceras(inSeguro);
                responder(seguro.getOutputStream(), host, pedida.split(" ")[1]);
                seguro.close();
            } else {
                String url = partes[1].substring(partes[1].indexOf("//") + 2);
                int barra = url.indexOf('/');
                responder(s.getOutputStream(), barra < 0 ? url : url.substring(0, barra), barra < 0 ? "/" : url.substring(barra));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void saltarCabeceras(BufferedReader in) throws IOException {
        String l;
        while ((l = in.readLine()) != null && !l.isEmpty()) {
            // cabeceras ignoradas
        }
    }

    private void responder(OutputStream out, String host, String ruta) throws IOException {
        peticiones.add(host + ruta);
        String camino = ruta.contains("?") ? ruta.substring(0, ruta.indexOf('?')) : ruta;
        String consulta = ruta.contains("?") ? ruta.substring(ruta.indexOf('?') + 1) : "";
        Respuesta r;
        try {
            r = contestar(host, camino, consulta);
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = null;
        }
        if (r == null) {
            r = new Respuesta("text/plain", "No encontrado".getBytes(StandardCharsets.ISO_8859_1));
            r.estado = "404 Not Found";
        }
        out.write(("HTTP/1.1 " + r.estado + "\r\nContent-Type: " + r.tipo + "\r\nContent-Length: " + r.cuerpo.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(r.cuerpo);
        out.flush();
    }

    private static class Respuesta {
        String estado = "200 OK";
        final String tipo;
        final byte[] cuerpo;

        Respuesta(String tipo, byte[] cuerpo) {
            this.tipo = tipo;
            this.cuerpo = cuerpo;
        }
    }

    private static Respuesta texto(String tipo, String cuerpo, Charset juego) {
        return new Respuesta(tipo, cuerpo.getBytes(juego));
    }

    private static Map<String, String> parametros(String consulta, Charset juego) {
        Map<String, String> p = new HashMap<>();
        for (String par : consulta.split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0) {
                p.put(par.substring(0, igual), URLDecoder.decode(par.substring(igual + 1), juego));
            }
        }
        return p;
    }

    private Respuesta contestar(String host, String camino, String consulta) throws IOException {
        Map<String, String> p = parametros(consulta, StandardCharsets.UTF_8);
        switch (host) {
        case "www.google.es":
            return texto("text/html", "<html><body>google</body></html>", StandardCharsets.UTF_8);
        case "www.aemet.es":
            return aemet(camino, consulta, p);
        case "maps.googleapis.com":
            if (camino.equals("/maps/api/geocode/xml")) {
                // Forward geocoding only finds names listed in the municipios data, compared
                // without accents or case after dropping a trailing ", ES". Any other address
                // gives ZERO_RESULTS, whereas the real Geocoding API resolves addresses anywhere.
                // Every parameter except address and latlng is ignored.
                return texto("application/xml", p.containsKey("latlng") ? geocodificarInverso(p.get("latlng")) : geocodificar(p.get("address")), StandardCharsets.UTF_8);
            }
            if (camino.equals("/maps/api/elevation/xml")) {
                return texto("application/xml", altitud(p.get("locations")), StandardCharsets.UTF_8);
            }
            return null;
        case "www.sunrisesunset.com":
            return camino.equals("/mobile/day.asp") ? texto("text/html", sol(p), StandardCharsets.ISO_8859_1) : null;
        case "www.servicio-avisos.example":
            return avisos(camino, p);
        case "servicio.example":
            if (camino.equals("/infolluvia/cuentalomail.php")) {
                Map<String, String> q = parametros(consulta, StandardCharsets.ISO_8859_1);
                informes.add(q.get("texto") + "|" + q.get("nombre") + "|" + q.get("provincia"));
                return texto("text/plain", "OK\n", StandardCharsets.ISO_8859_1);
            }
            return null;
        default:
            return null;
        }
    }

    // ---- notice server ----

    private Respuesta avisos(String camino, Map<String, String> p) {
        String id = p.get("regId");
        if (id == null || id.isEmpty()) {
            return null;
        }
        switch (camino) {
        case "/infolluvia/setRegId.php":
            registros.put(id, p.getOrDefault("tiempo", ""));
            return texto("text/plain", "OK\n", StandardCharsets.ISO_8859_1);
        case "/infolluvia/getRegId.php":
            return texto("text/plain", registros.containsKey(id) ? id + "\n" : "", StandardCharsets.ISO_8859_1);
        case "/infolluvia/updateRegId.php":
            if (registros.replace(id, p.getOrDefault("tiempo", "")) == null) {
                return texto("text/plain", "", StandardCharsets.ISO_8859_1);
            }
            return texto("text/plain", "OK\n", StandardCharsets.ISO_8859_1);
        default:
            return null;
        }
    }

    // ---- places ----

    private static String sinAcentos(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    private String[] municipio(String nombre) {
        for (String l : datos.get("municipios")) {
            String[] m = l.split("\\|");
            if (sinAcentos(m[0]).equals(sinAcentos(nombre))) {
                return m;
            }
        }
        return null;
    }

    /** The municipality nearest to "lat,lng", if one lies within 25 km. */
    private String[] cercano(String latlng) {
        // Reverse geocoding and elevation both snap to the nearest listed municipality, using a
        // flat distance: 6371 km times the angle, with longitude scaled by cos(lat). Beyond 25 km
        // they answer ZERO_RESULTS, while the real services answer for any point. For example,
        // 0.1° of latitude north of a listed town is about 11.1 km away, so it still matches that
        // town.
        String[] c = latlng.split(",");
        double lat = Double.parseDouble(c[0]);
        double lng = Double.parseDouble(c[1]);
        String[] mejor = null;
        double distanciaMejor = 25;
        for (String l : datos.get("municipios")) {
            String[] m = l.split("\\|");
            double dLat = Math.toRadians(Double.parseDouble(m[2]) - lat);
            double dLng = Math.toRadians(Double.parseDouble(m[3]) - lng) * Math.cos(Math.toRadians(lat));
            double km = 6371 * Math.sqrt(dLat * dLat + dLng * dLng);
            if (km < distanciaMejor) {
                distanciaMejor = km;
                mejor = m;
            }
        }
        return mejor;
    }

    private static String componente(String nombre, String... tipos) {
        StringBuilder sb = new StringBuilder("<address_component><long_name>" + nombre + "</long_name><short_name>" + nombre + "</short_name>");
        for (String t : tipos) {
            sb.append("<type>").append(t).append("</type>");
        }
        return sb.append("</address_component>").toString();
    }

    private String geocodificar(String direccion) {
        String[] m = direccion == null ? null : municipio(direccion.replaceAll(",\\s*ES$", ""));
        if (m == null) {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<GeocodeResponse><status>ZERO_RESULTS</status></GeocodeResponse>";
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<GeocodeResponse><status>OK</status>\n<result><type>locality</type><type>political</type>"
                + "<formatted_address>" + m[0] + ", " + m[1] + ", España</formatted_address>"
                + componente(m[0], "locality", "political") + componente(m[1], "administrative_area_level_2", "political")
                + "<geometry><location><lat>" + m[2] + "</lat><lng>" + m[3] + "</lng></location></geometry></result>\n</GeocodeResponse>";
    }

    private String geocodificarInverso(String latlng) {
        String[] m = cercano(latlng);
        if (m == null) {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<GeocodeResponse><status>ZERO_RESULTS</status></GeocodeResponse>";
        }
        String lugar = "<geometry><location><lat>" + m[2] + "</lat><lng>" + m[3] + "</lng></location></geometry>";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<GeocodeResponse><status>OK</status>\n"
                + "<result><type>locality</type><type>political</type><formatted_address>" + m[0] + ", España</formatted_address>"
                + componente(m[0], "locality", "political") + componente(m[1], "administrative_area_level_2", "political") + lugar + "</result>\n"
                + "<result><type>postal_code</type><formatted_address>" + m[4] + " " + m[0] + ", España</formatted_address>"
                + componente(m[4], "postal_code") + componente(m[0], "locality", "political") + lugar + "</result>\n</GeocodeResponse>";
    }

    private String altitud(String latlng) {
        String[] m = latlng == null ? null : cercano(latlng);
        if (m == null) {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ElevationResponse><status>ZERO_RESULTS</status></ElevationResponse>";
        }
        // The elevation is the listed town's altitude, not the point's, with ".0" added to whole
        // numbers, and the resolution is always 19.0. Only one lat,lng is read, whereas the real
        // Elevation API returns the terrain height for each point of a "|"-separated list.
        String metros = m[6].contains(".") ? m[6] : m[6] + ".0";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ElevationResponse><status>OK</status><result><location><lat>" + m[2]
                + "</lat><lng>" + m[3] + "</lng></location><elevation>" + metros + "</elevation><resolution>19.0</resolution></result></ElevationResponse>";
    }

    /** Sunrise and sunset by the sunrise equation, in standard time at the given offset. */
    private static String sol(Map<String, String> p) {
        double lat = Double.parseDouble(p.get("latitude")) * ("S".equals(p.get("latitude_n_s")) ? -1 : 1);
        double lng = Double.parseDouble(p.get("longitude")) * ("W".equals(p.get("longitude_e_w")) ? -1 : 1);
        double zona = Double.parseDouble(p.get("timezone"));
        Calendar dia = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        dia.clear();
        dia.set(Integer.parseInt(p.get("year")), Integer.parseInt(p.get("month")) - 1, Integer.parseInt(p.get("dayOfMonth")));
        int n = dia.get(Calendar.DAY_OF_YEAR);
        double g = 2 * Math.PI / 365 * (n - 1);
        double ecuacion = 229.18 * (0.000075 + 0.001868 * Math.cos(g) - 0.032077 * Math.sin(g) - 0.014615 * Math.cos(2 * g) - 0.040849 * Math.sin(2 * g));
        double declinacion = 0.006918 - 0.399912 * Math.cos(g) + 0.070257 * Math.sin(g) - 0.006758 * Math.cos(2 * g)
                + 0.000907 * Math.sin(2 * g) - 0.002697 * Math.cos(3 * g) + 0.00148 * Math.sin(3 * g);
        double phi = Math.toRadians(lat);
        double angulo = Math.toDegrees(Math.acos(Math.cos(Math.toRadians(90.833)) / (Math.cos(phi) * Math.cos(declinacion))
                - Math.tan(phi) * Math.tan(declinacion)));
        double sale = 720 - 4 * (lng + angulo) - ecuacion + zona * 60;
        double pone = 720 - 4 * (lng - angulo) - ecuacion + zona * 60;
        return "<html><body>\n<p>Sun and Moon</p>\n<p>Sunrise: " + hora12(sale) + "am &nbsp; Sunset: " + hora12(pone - 720) + "pm</p>\n</body></html>\n";
    }

    private static String hora12(double minutos) {
        int m = (int) Math.round(minutos);
        int h = m / 60 % 12;
        return (h == 0 ? 12 : h) + ":" + String.format("%02d", m % 60);
    }

    // ---- aemet ----

    private Respuesta aemet(String camino, String consulta, Map<String, String> p) throws IOException {
        if (camino.equals("/es/eltiempo/observacion/radar")) {
            String zona = consulta.isEmpty() ? "es" : consulta.startsWith("w=1&p=r8") ? consulta.substring(8) : "";
            if (!zona.matches("es|co|am|sa|ba|cc|pm|ca|ma|ml|mu|vd|se|va|ss|za")) {
                return null;
            }
            // The radar page lists generated frames, not fetched ones. Frame i is stamped sello(i,
            // 24), so the last of 24 frames is always the current 10-minute slot. Lowering
            // imagenesRadar drops the newest frames: with 20, the last one listed is 40 minutes
            // old.
            return pagina(24, imagenesRadar, i -> "/imagenes_d/eltiempo/observacion/radar/" + sello(i, 24) + (zona.equals("es") ? "_rnac" : "_r8" + zona) + ".gif");
        }
        if (camino.equals("/es/eltiempo/observacion/satelite/infra") || camino.equals("/es/eltiempo/observacion/satelite/visible")) {
            boolean infra = camino.endsWith("infra");
            return pagina(24, 24, i -> "/imagenes_d/eltiempo/observacion/satelite/" + sello(i, 24) + (infra ? "_sinf.gif" : "_svis.jpg"));
        }
        if (camino.equals("/es/eltiempo/prediccion/calidad_del_aire")) {
            String etiqueta = Map.of("NO2", "NO_2_", "CO", "_CO_", "O3", "O3_", "O3_tc", "O3_tc_").get(p.get("opc2"));
            if (etiqueta == null) {
                return null;
            }
            String hoy = formato("yyyyMMdd", System.currentTimeMillis(), "UTC");
            return pagina(31, 24, i -> "/imagenes_d/eltiempo/prediccion/calidad_del_aire/" + etiqueta + hoy + "00+0" + String.format("%02d", i) + ".png");
        }
        if (camino.startsWith("/imagenes_d/eltiempo/")) {
            return imagen(camino);
        }
        if (camino.startsWith("/xml/municipios/localidad_") && camino.endsWith(".xml")) {
            return prediccion(camino.substring(26, camino.length() - 4));
        }
        if (camino.equals("/es/eltiempo/observacion/ultimosdatos_espana_resumenes-diarios-anteriores.csv") && consulta.equals("k=&datos=det&w=2&f=&x=" + p.get("x"))) {
            return observaciones(p.get("x"));
        }
        if (camino.startsWith("/es/eltiempo/observacion/ultimosdatos_espana_resumen-") && consulta.equals("k=&datos=det&w=1&f=")) {
            Calendar ahora = Calendar.getInstance();
            String hoy = DIAS[ahora.get(Calendar.DAY_OF_WEEK) - 1] + "-" + ahora.get(Calendar.DAY_OF_MONTH);
            return camino.equals("/es/eltiempo/observacion/ultimosdatos_espana_resumen-" + hoy + ".csv") ? observaciones("hoy") : null;
        }
        return null;
    }

    private interface Ruta {
        String de(int i);
    }

    /** A page whose entry i is a line holding imagenI and, on the next line, the image's src. */
    private static Respuesta pagina(int maximo, int cuantas, Ruta ruta) {
        StringBuilder sb = new StringBuilder("<html><body>\n<div class=\"animacion\">\n");
        for (int i = 0; i < Math.min(maximo, cuantas); i++) {
            sb.append("<div id=\"imagen").append(i).append("\" class=\"fotograma\">\n");
            sb.append("<img src=\"").append(ruta.de(i)).append("\" alt=\"\"/></div>\n");
        }
        return texto("text/html", sb.append("</div>\n</body></html>\n").toString(), StandardCharsets.UTF_8);
    }

    /** UTC time yyyyMMddHHmm of the 10-minute slot i of n, oldest first, the last being the latest. */
    private static String sello(int i, int n) {
        long ultimo = System.currentTimeMillis() / SLOT * SLOT;
        return formato("yyyyMMddHHmm", ultimo - (n - 1 - i) * SLOT, "UTC");
    }

    private static String formato(String patron, long ms, String zona) {
        SimpleDateFormat f = new SimpleDateFormat(patron);
        f.setTimeZone(TimeZone.getTimeZone(zona));
        return f.format(new Date(ms));
    }

    private Respuesta imagen(String camino) throws IOException {
        String nombre = camino.substring(camino.lastIndexOf('/') + 1);
        if (camino.startsWith("/imagenes_d/eltiempo/prediccion/calidad_del_aire/") && nombre.endsWith(".png")) {
            int hora = Integer.parseInt(nombre.substring(nombre.indexOf('+') + 2, nombre.indexOf('+') + 4));
            BufferedImage im = new BufferedImage(480, 480, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = im.createGraphics();
            g.setColor(new Color(20, 40, 90));
            g.fillRect(0, 0, 480, 480);
            g.setColor(new Color(200, 60 + nombre.length() * 4, 40));
            g.fillOval(100 + hora * 8, 180, 120, 120);
            return codificar(im, "png");
        }
        long sello;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmm");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            sello = f.parse(nombre.substring(0, 12)).getTime();
        } catch (Exception e) {
            return null;
        }
        int edad = (int) ((System.currentTimeMillis() / SLOT * SLOT - sello) / SLOT);
        String sufijo = nombre.substring(12);
        if (sufijo.equals("_sinf.gif") || sufijo.equals("_svis.jpg")) {
            BufferedImage im = new BufferedImage(480, 480, sufijo.endsWith("gif") ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
            Graphics2D g = im.createGraphics();
            g.setColor(Color.DARK_GRAY);
            g.fillRect(0, 0, 480, 480);
            g.setColor(Color.WHITE);
            g.fillOval(300 - edad * 6, 200, 90, 60);
            return codificar(im, sufijo.substring(6));
        }
        String zona = sufijo.equals("_rnac.gif") ? "es" : sufijo.startsWith("_r8") && sufijo.endsWith(".gif") ? sufijo.substring(3, 5) : null;
        return zona == null ? null : codificar(radar(zona, edad), "gif");
    }

    /** 480x530 radar image on a dark background, the zone's rain cells as discs around (240, 240); alpha 00 is transparent. */
    private BufferedImage radar(String zona, int edad) {
        List<String[]> celdas = new ArrayList<>();
        List<Integer> colores = new ArrayList<>(List.of(0xFF101828, 0xFFB0B0B0));
        for (String l : datos.get("lluvia")) {
            String[] c = l.split("\\|");
            if (c[0].equals(zona)) {
                celdas.add(c);
                int color = (int) Long.parseLong(c[4], 16);
                if (!colores.contains(color)) {
                    colores.add(color);
                }
            }
        }
        int[] paleta = colores.stream().mapToInt(Integer::intValue).toArray();
        BufferedImage im = new BufferedImage(480, 530, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, paleta.length, paleta, 0, true, -1, java.awt.image.DataBuffer.TYPE_BYTE));
        Graphics2D g = im.createGraphics();
        g.setColor(new Color(paleta[0]));
        g.fillRect(0, 0, 480, 530);
        g.setColor(new Color(paleta[1]));
        g.drawString("RADAR " + zona.toUpperCase(Locale.ROOT), 10, 515);
        g.setComposite(java.awt.AlphaComposite.Src);
        for (String[] c : celdas) {
            int radio = Integer.parseInt(c[3]);
            int x = 240 + Integer.parseInt(c[1]) - Integer.parseInt(c[5]) * edad;
            int y = 240 + Integer.parseInt(c[2]) - Integer.parseInt(c[6]) * edad;
            g.setColor(new Color((int) Long.parseLong(c[4], 16), true));
            g.fillOval(x - radio, y - radio, 2 * radio, 2 * radio);
        }
        return im;
    }

    private static Respuesta codificar(BufferedImage im, String formato) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, formato, out);
        return new Respuesta("image/" + (formato.equals("jpg") ? "jpeg" : formato), out.toByteArray());
    }

    private Respuesta prediccion(String codigo) {
        for (String l : datos.get("predicciones")) {
            String[] d = l.split("\\|", -1);
            if (!d[0].equals(codigo)) {
                continue;
            }
            String nombre = codigo;
            for (String m : datos.get("municipios")) {
                if (m.split("\\|")[5].equals(codigo)) {
                    nombre = m.split("\\|")[0];
                }
            }
            long ahora = System.currentTimeMillis();
            String zona = TimeZone.getDefault().getID();
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root id=\"" + codigo + "\">\n<nombre>" + nombre
                    + "</nombre>\n<provincia>-</provincia>\n<prediccion>\n");
            for (int dia = 0; dia < 2; dia++) {
                sb.append("<dia fecha=\"").append(formato("yyyy-MM-dd", ahora + dia * 86400000L, zona)).append("\">\n");
                // The precipitation probability is a fixed 10, the province is "-", and only today
                // and tomorrow are given, each with one 00-24 period. AEMET's municipal XML covers
                // several days split into periods.
                sb.append("<prob_precipitacion periodo=\"00-24\">10</prob_precipitacion>\n");
                sb.append("<cota_nieve_prov periodo=\"00-24\">").append(d[1]).append("</cota_nieve_prov>\n");
                sb.append("<estado_cielo periodo=\"00-12\" descripcion=\"\">").append(d[2 + dia * 4]).append("</estado_cielo>\n");
                sb.append("<estado_cielo periodo=\"12-24\" descripcion=\"\">").append(d[3 + dia * 4]).append("</estado_cielo>\n");
                sb.append("<temperatura><maxima>").append(d[4 + dia * 4]).append("</maxima><minima>").append(d[5 + dia * 4]).append("</minima></temperatura>\n");
                sb.append("</dia>\n");
            }
            return texto("application/xml", sb.append("</prediccion>\n</root>\n").toString(), StandardCharsets.UTF_8);
        }
        return null;
    }

    private Respuesta observaciones(String dia) {
        boolean hoy = dia.equals("hoy");
        StringBuilder sb = new StringBuilder("\"Resumen de los datos de las estaciones\"\n\"Fecha de generación: "
                + formato("dd/MM/yyyy HH:mm", System.currentTimeMillis(), TimeZone.getDefault().getID()) + "\"\n\n");
        sb.append(hoy ? "\"Estación\",\"Provincia\",\"Temperatura máxima (ºC)\",\"Temperatura mínima (ºC)\",\"Racha (km/h)\",\"Velocidad máxima (km/h)\",\"Precipitación 00-24h (mm)\",\"Datos hasta\"\n"
                : "\"Estación\",\"Provincia\",\"Temperatura máxima (ºC)\",\"Temperatura mínima (ºC)\",\"Temperatura media (ºC)\",\"Racha (km/h)\",\"Velocidad máxima (km/h)\",\"Precipitación 00-24h (mm)\",\"Precipitación 00-06h (mm)\",\"Precipitación 06-12h (mm)\",\"Precipitación 12-18h (mm)\",\"Precipitación 18-24h (mm)\"\n");
        String hasta = "hasta las " + formato("HH", System.currentTimeMillis(), TimeZone.getDefault().getID()) + ":00";
        for (String l : datos.get("observaciones")) {
            String[] o = l.split("\\|", -1);
            if (!o[0].equals(dia)) {
                continue;
            }
            List<String> campos = new ArrayList<>(List.of(o[1], o[2], o[3] + " (" + o[4] + ")", o[5] + " (" + o[6] + ")"));
            if (!hoy) {
                campos.add(o[7]);
            }
            campos.addAll(List.of(o[8] + " (" + o[9] + ")", o[10] + " (" + o[11] + ")", o[12]));
            // The previous day's summary puts the whole day's rain in the 00-06h column and 0.0 in
            // the other three, so no split across the day is ever shown.
            campos.addAll(hoy ? List.of(hasta) : List.of(o[12], "0.0", "0.0", "0.0"));
            sb.append('"').append(String.join("\",\"", campos)).append("\"\n");
        }
        return texto("text/csv", sb.toString(), StandardCharsets.ISO_8859_1);
    }
}
