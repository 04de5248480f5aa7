// Stand-in for the company's invoice server (PHP over a database, not to be had here): answers the four
// /facturasdl/ pages that Inicio reads, each computed from the request over the data in stubs/facturas.json.
package facturasdl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServidorFacturas {

    private final JSONObject datos;
    private final HttpServer servidor;

    // Starts on 127.0.0.1 at a free port
    public ServidorFacturas() throws IOException, JSONException {
        datos = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/facturas.json")), StandardCharsets.UTF_8));
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        servidor.createContext("/facturasdl/", this::responder);
        servidor.start();
    }

    // The value for the app's ip_servidor setting
    public String direccion() {
        return "127.0.0.1:" + servidor.getAddress().getPort();
    }

    public void detener() {
        servidor.stop(0);
    }

    private void responder(HttpExchange intercambio) throws IOException {
        Map<String, String> p = new HashMap<>();
        String consulta = intercambio.getRequestURI().getRawQuery();
        for (String par : consulta == null ? new String[0] : consulta.split("&")) {
            String[] kv = par.split("=", 2);
            p.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        JSONArray respuesta;
        try {
            respuesta = pagina(intercambio.getRequestURI().getPath().substring("/facturasdl/".length()), p);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] cuerpo = respuesta == null ? new byte[0] : respuesta.toString().getBytes(StandardCharsets.UTF_8);
        intercambio.sendResponseHeaders(respuesta == null ? 404 : 200, cuerpo.length == 0 ? -1 : cuerpo.length);
        try (OutputStream salida = intercambio.getResponseBody()) {
            salida.write(cuerpo);
        }
    }

    private JSONArray pagina(String nombre, Map<String, String> p) throws JSONException {
        JSONArray respuesta = new JSONArray();
        JSONArray facturas = datos.getJSONArray("facturas");
        switch (nombre) {
            case "datoscomp.php":
                return respuesta.put(datos.getJSONObject("compania"));
            case "traeautorizacion.php":
                JSONArray autorizaciones = datos.getJSONArray("autorizaciones");
                for (int i = 0; i < autorizaciones.length(); i++) {
                    JSONObject a = autorizaciones.getJSONObject(i);
                    if (a.getString("AUTORIZACION").equals(p.get("auto")) && a.getString("PREF").equals(p.get("pref"))) {
                        respuesta.put(a);
                    }
                }
                return respuesta;
            case "traefactvend.php":
                JSONObject ultima = null;
                for (int i = 0; i < facturas.length(); i++) {
                    JSONObject f = facturas.getJSONObject(i);
                    if (f.getString("VEND").equals(p.get("codvend"))
                            && (ultima == null || momento(f).compareTo(momento(ultima)) > 0)) {
                        ultima = f;
                    }
                }
                if (ultima != null) {
                    respuesta.put(new JSONObject().put("PREF_PRE", ultima.getString("PREF"))
                            .put("FACT_NUMERO", ultima.getString("NUMERO")).put("FACT_ANULADO", ultima.getString("ANULADO")));
                }
                return respuesta;
            case "imprfac.php":
                for (int i = 0; i < facturas.length(); i++) {
                    JSONObject f = facturas.getJSONObject(i);
                    if (f.getString("PREF").equals(p.get("pref")) && f.getString("NUMERO").equals(p.get("num"))
                            && f.getString("VEND").equals(p.get("vend"))) {
                        JSONArray lineas = f.getJSONArray("LINEAS");
                        for (int j = 0; j < lineas.length(); j++) {
                            JSONObject linea = new JSONObject(lineas.getJSONObject(j).toString());
                            for (Iterator<String> campos = f.keys(); campos.hasNext(); ) {
                                String campo = campos.next();
                                if (!campo.equals("LINEAS")) {
                                    linea.put(campo, f.get(campo));
                                }
                            }
                            respuesta.put(linea);
                        }
                    }
                }
                return respuesta;
            default:
                return null;
        }
    }

    private static String momento(JSONObject factura) throws JSONException {
        return factura.getString("FECHA") + " " + factura.getString("HORA");
    }
}
