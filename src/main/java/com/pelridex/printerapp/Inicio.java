/*
 * Fetches a seller's invoice from an HTTP server as JSON and prints it as a fixed-layout text
 * ticket over a Bluetooth serial socket to the paired printer whose name matches the configured
 * one. On the first resume, confVend reads the seller, printer name and server address from shared
 * preferences and calls ultfact. From there traeidfact, traedetfact, traeEncabezado and
 * traeautorizacion run in turn, each of the first three starting the next from its onPostExecute
 * on the UI thread. Typing ten or more characters into numfact also starts traedetfact. The tasks
 * leave their results in activity fields that sendData reads later, so printing depends on the
 * whole chain having finished. The send button runs imprimir (findBT, openBT, beginListenForData,
 * then sendData on a worker thread), and sendData ends in closeBT, which exits the process.
 */
package com.pelridex.printerapp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Inicio extends AppCompatActivity {

    BluetoothAdapter mBluetoothAdapter;
    /**
     * Set by openBT and closed by closeBT together with the two streams below; sendData writes to
     * the output stream while the listener thread reads the input stream.
     */
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;
    /**
     * readBuffer and readBufferPosition are used only by the listener thread: incoming bytes
     * collect here until a newline arrives, and the collected bytes then become one line of text.
     */
    byte[] readBuffer;
    int readBufferPosition;
    /**
     * Declared volatile so that closeBT, running on another thread, stops the listener loop on its
     * next check.
     */
    volatile boolean stopWorker;
    TextView myLabel, numf, clie, NomVen, lblEstado;
    EditText numfact;
    /**
     * jsondatos holds the invoice detail rows, jsoncomp the company data, jsonfact the latest
     * invoice id and jsonauto the authorization; each matching JSONObject field holds the row
     * currently being read.
     */
    JSONArray jsondatos = null, jsoncomp = null, jsonfact = null, jsonauto = null;
    JSONObject jsonObjdatos = null, jsonObjcomp = null, jsonObjfact = null, jsonObjauto = null;
    /**
     * Raw response text written by an AsyncTask's background step and parsed in its onPostExecute;
     * datosfact is written by both traeidfact and traeautorizacion.
     */
    String datosdoc;
    String datoscomp;
    String datosfact;
    /**
     * Anul is "S" or "N" as compared in imprimir, or null after a failed lookup; pref and num are
     * the prefix and the eight-character number split from numfact.
     */
    String Anul, Vend, autorizacion, pref, num, ipServidor, impresora, autoDesde, autoHasta, autoFecDesde, autoFecHasta;
    /**
     * OK gates each step of a print attempt and is set by findBT, openBT and sendData; priVez
     * stays true until traeidfact has loaded an invoice, and onResume branches on it.
     */
    Boolean OK = true, priVez = true;
    /**
     * Formats with two decimals and three-digit grouping, using the default locale's symbols:
     * 1234.5 becomes "1,234.50" in an English locale, and 0.5 becomes ".50" because the integer
     * digits are optional.
     */
    DecimalFormat decimal = new DecimalFormat("###,###.00");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inicio);

        Button sendButton = findViewById(R.id.send);
        Button closeButton = findViewById(R.id.close);
        lblEstado = findViewById(R.id.txtEstado);
        myLabel = findViewById(R.id.label);
        numf = findViewById(R.id.fact);
        clie = findViewById(R.id.client);
        NomVen = findViewById(R.id.vende);
        numfact = findViewById(R.id.numfact);
        numfact.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires on every edit once the text is 10 characters or longer, so each further
                // keystroke starts another lookup; shorter text requests nothing.
                if (s.length() >= 10) {
                    clie.setText("");
                    // correr el consumo de datos
                    new traedetfact().execute();
                }
            }
        });

        Button CambVend = findViewById(R.id.cmbvend);
        CambVend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                intentConfv();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                imprimir();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cerrar();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume reads the configuration; later resumes only reload the seller's latest
        // invoice. If traeidfact fails, priVez stays true and the next resume reads the
        // preferences again.
        if (priVez) {
            confVend();
        }
        else {
            ultfact();
        }
    }

    private void imprimir() {

        try {

            // Printing needs a loaded invoice whose flag is "N"; a null Anul (nothing found or
            // nothing loaded yet) falls to the "no document" message below.
            if (OK && "N".equals(Anul)) {
                findBT();
            }
            else {
                if ("S".equals(Anul)) {
                    myLabel.setTextColor(getResources().getColorStateList(R.color.rojo));
                    myLabel.setText("La factura esta anulada, No es posible imprimirla");
                }
                else {
                    myLabel.setTextColor(getResources().getColorStateList(R.color.rojo));
                    myLabel.setText("No hay ningun documento para imprimir");
                }
                OK = false;
            }

            // Each stage runs only if the stage before it left OK true, so findBT failing skips
            // both opening the socket and sending.
            if (OK) {
                openBT();
            }

            // the ticket is written off the UI thread, so that long invoices do not freeze the screen
            if (OK) {
                // sendData posts its status through runOnUiThread, because views can't be touched
                // from this thread.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            sendData();
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }).start();
            }

        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        // Resets the flag so the next press starts fresh, even after a refused attempt; sendData
        // sets it to false again when its thread finishes.
        OK = true;
    }

    private void cerrar() {

        try {
            closeBT();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }

    }


    // Configuraciones de vendedor
    private void confVend() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Vend = preferences.getString("vendedor", "");
        impresora = preferences.getString("nombre_impresora", "");
        ipServidor = preferences.getString("ip_servidor", "");
        // Missing defaults are written back to preferences, so later reads and the configuration
        // screen find them.
        if (impresora.equals("")) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("nombre_impresora", "SPP-R300");
            editor.apply();
            impresora = "SPP-R300";
        }
        if (ipServidor.equals("")) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("ip_servidor", "203.0.113.10");
            editor.apply();
            ipServidor = "203.0.113.10";
        }
        // Without a configured seller, this screen closes and the seller configuration screen
        // opens instead.
        if (!Vend.equals("")) {
            NomVen.setText("Vendedor: " + preferences.getString("nomvend", ""));
            ultfact();
        }
        else {
            lblEstado.setTextColor(getResources().getColor(R.color.rojo));
            myLabel.setText("No se encontro ningun vendedor configurado");
            this.finish();
            intentConfv();
        }
    }


    // Buscar la ultima factura si la hay y cargarla
    public void ultfact() {

        new traeidfact().execute();

    }

    public void intentConfv() {
        // CLEAR_TOP with SINGLE_TOP reuses an existing configVend instance if one is on the back
        // stack, instead of stacking a new one.
        startActivity(new Intent(getBaseContext(), configVend.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        this.finish();
    }


    // This will find a bluetooth printer device
    void findBT() {

        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // With no adapter, the isEnabled call below throws a NullPointerException, and the
            // catch at the end clears OK.
            if (mBluetoothAdapter == null) {
                myLabel.setTextColor(getResources().getColorStateList(R.color.rojo));
                myLabel.setText("Adaptador Bluetooth no disponible");
            }

            if (!mBluetoothAdapter.isEnabled()) {
                // When Bluetooth is off, this asks the system to make the device discoverable for
                // 120 seconds and ends the attempt; the user presses print again afterwards.
                Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120);
                startActivity(discoverableIntent);
                OK = false;
            }
            else {
                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

                if (pairedDevices.size() > 0) {
                    // Only already paired devices are checked, and the label shows each name as it
                    // is scanned. If no name equals impresora, mmDevice keeps its earlier value
                    // and OK is not changed here.
                    for (BluetoothDevice device : pairedDevices) {
                        myLabel.setTextColor(getResources().getColorStateList(R.color.verde));
                        myLabel.setText("Bluetooth dispositivo encontrado." + device.getName());

                        // solicitar por configuraciones
                        if (device.getName().equals(impresora)) {
                            mmDevice = device;
                            myLabel.setTextColor(getResources().getColorStateList(R.color.verde));
                            myLabel.setText("Bluetooth dispositivo SPP-R300 encontrado.");
                            OK = true;
                            break;
                        }
                    }
                }
            }

        }
        catch (Exception e) {
            OK = false;
            e.printStackTrace();
        }
    }


    // Tries to open a connection to the bluetooth printer device
    void openBT() throws IOException {
        try {

            // Standard SerialPortService ID
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
            // If findBT never set mmDevice, this throws, and the catch reports that the printer
            // could not be reached.
            mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);

            if (!mmSocket.isConnected()) {
                mmSocket.connect();
            }

            // The listener must start after the input stream is assigned, because its loop reads
            // mmInputStream directly.
            mmOutputStream = mmSocket.getOutputStream();
            mmInputStream = mmSocket.getInputStream();

            beginListenForData();

            myLabel.setTextColor(getResources().getColorStateList(R.color.verde));
            myLabel.setText("Bluetooth Abierto");
            OK = true;
        }

        catch (Exception e) {
            // A failure is reported and OK cleared only when no connected socket exists; an
            // exception after a successful connect leaves OK as the try block set it.
            if (mmSocket == null || !mmSocket.isConnected()) {
                myLabel.setTextColor(getResources().getColorStateList(R.color.rojo));
                myLabel.setText("No se pudo establecer la conexion con la impresora "+ impresora);
                OK = false;
                if (mmSocket != null) {
                    mmSocket.close();
                }
            }
            e.printStackTrace();
        }
    }

    // Listens for lines sent back by the printer and shows them in the label.
    void beginListenForData() {

        try {
            // Created on the calling UI thread, so lines posted through it are applied to the
            // label on that thread.
            final Handler handler = new Handler();
            // this is the ASCII code for a newline character
            final byte delimiter = 10;

            stopWorker = false;
            readBufferPosition = 0;
            // The buffer is replaced and the position reset on every open, so text from an earlier
            // connection does not carry over.
            readBuffer = new byte[2048];
            workerThread = new Thread(new Runnable() {
                public void run() {
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            // available() does not block, so the loop polls until bytes arrive, an
                            // IOException occurs or stopWorker is set.
                            int bytesAvailable = mmInputStream.available();

                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    // Byte 10 ends a line: for example, the bytes 'O','K',10 post
                                    // "OK" to the label and reset the position for the next line.
                                    if (b == delimiter) {
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                        final String data = new String(encodedBytes, "US-ASCII");
                                        readBufferPosition = 0;
                                        handler.post(new Runnable() {
                                            public void run() {
                                                myLabel.setText(data);
                                            }
                                        });
                                    }
                                    else if (readBufferPosition < readBuffer.length) {
                                        // Bytes beyond the 2048th of a single line are dropped
                                        // until the next newline resets the position.
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        }
                        catch (IOException ex) {
                            stopWorker = true;
                        }
                    }
                }
            });
            workerThread.start();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // This will send data to be printed by the bluetooth printer
    void sendData() throws IOException {
        try {

            Stream st = new Stream();

            // Muestra Datos compañia
            String msg = "";
            // Runs on the print thread, so these sleeps pause only that thread between writes to
            // the printer.
            Thread.sleep(10);
            msg += "            " + jsonObjcomp.getString("NOMBRECOMP") + System.getProperty("line.separator");
            msg += "          " + jsonObjcomp.getString("NITCOMP") + "-4   Iva Regimen Comun" + System.getProperty("line.separator");
            msg += "          No somos grandes contribuyentes" + System.getProperty("line.separator") +
                   "         Res.  No 000076 del 01 Dic / 2016" + System.getProperty("line.separator");
            msg += "               Somos Autoretenedores" + System.getProperty("line.separator") +
                   "         Res. DIAN No 11926 - 03 Dic. 2015" + System.getProperty("line.separator");
            msg += "       Cra 10 No. 123-45 - Retenedor de Iva" + System.getProperty("line.separator") +
                   "    PBX: 555 0100 - 555 0101   FAX: 555 01 02" + System.getProperty("line.separator");

            // Muestra Datos de Factura
            jsonObjauto = jsonauto.getJSONObject(0);
            // Both arrays are read at row 0. If either is still null because its request has not
            // completed, the exception goes to the catch below and the label reports the failure.
            jsonObjdatos = jsondatos.getJSONObject(0);
            msg += "    Res. DIAN No " + jsonObjdatos.getString("AUTORIZACION") + " de " + jsonObjauto.getString("AUTO_FECHA") + System.getProperty("line.separator");
            msg += "       Desde: " + jsonObjauto.getString("AUTO_INICIAL") + "   Hasta: " + jsonObjauto.getString("AUTO_FINAL") + System.getProperty("line.separator");
            msg += "Factura de Venta: " + jsonObjdatos.getString("PREF") + " " + jsonObjdatos.getString("NUMERO") + System.getProperty("line.separator");
            msg += "Fecha y Hora: " + jsonObjdatos.getString("FECHA") + "  " + jsonObjdatos.getString("HORA") + System.getProperty("line.separator");
            msg += "    COD                DESCRIPCION" + System.getProperty("line.separator") +
                    "CANT       UNIDAD        PRECIO        TOTAL" + System.getProperty("line.separator");
            msg += "------------------------------------------------" + System.getProperty("line.separator");

            // The ticket goes out in separate writes (header, one write per article, then the
            // footer) as byte arrays in the platform's default charset.
            mmOutputStream.write(msg.getBytes());

            // Muestra Articulos
            msg = ""; Thread.sleep(100);
            for (int i = 0; jsondatos.length() > i; i++) {
                jsonObjdatos = jsondatos.getJSONObject(i);
                // Each detail row gives two lines: the code and description, then the quantity,
                // unit, unit price and line total. The numeric fields are parsed as doubles before
                // formatting, so a non-numeric value throws into the catch below.
                msg += st.agregueEspacios(jsonObjdatos.getString("ARTICULO"),13) + " " + st.ajusteTam(jsonObjdatos.getString("ARTIDES"),26) + System.getProperty("line.separator");
                msg += st.ajusteTam(decimal.format(Double.parseDouble(jsonObjdatos.getString("CANT"))),7) + "       " + st.ajusteTam(jsonObjdatos.getString("UNIDAD"),8) +
                        "      $" + st.imprimaNumero(decimal.format(Double.parseDouble(jsonObjdatos.getString("PRUNIT"))),15) +
                        "    $" + st.imprimaNumero(decimal.format(Double.parseDouble(jsonObjdatos.getString("SUBTOTIT"))),15) + System.getProperty("line.separator");
                mmOutputStream.write(msg.getBytes()); msg = ""; Thread.sleep(200);
            }

            // Muestra Totales
            msg = ""; Thread.sleep(50);
            // After the loop, jsonObjdatos holds the last detail row, so the total, tax bases and
            // customer fields all come from that row.
            msg += "                    TOTAL:        $" + st.imprimaNumero(decimal.format(Double.parseDouble(jsonObjdatos.getString("TOTALNETO"))),15) + System.getProperty("line.separator");
            msg += "------------------------------------------------" + System.getProperty("line.separator");
            // Counts detail rows, not quantities: three rows of 5 units each print 3.
            msg += "         Total articulos vendidos:  " + jsondatos.length() + System.getProperty("line.separator");
            msg += "               **Detalle del IVA**" + System.getProperty("line.separator");
            msg += "  Tipo         Base / Imp             IVA" + System.getProperty("line.separator");
            msg += "  19%          " + st.imprimaNumero(decimal.format(Double.parseDouble(jsonObjdatos.getString("SUMA1"))),15) + "          " +
                    st.imprimaNumero(decimal.format(Double.parseDouble(jsonObjdatos.getString("IVA1"))),15) + System.getProperty("line.separator");
            msg += "  0%           " + st.imprimaNumero(decimal.format(Double.parseDouble(jsonObjdatos.getString("SUMA2"))),15) + "          " +
                    st.imprimaNumero(decimal.format(Double.parseDouble(jsonObjdatos.getString("IVA2"))),15) + System.getProperty("line.separator");
            // Each prepend adds one more line separator before the footer block, so with the two
            // below, three line breaks come before the TOTAL line.
            msg = System.getProperty("line.separator") + msg;
            msg += "Cliente: " + st.ajusteTam(jsonObjdatos.getString("NOMCLIENTE"),35) + System.getProperty("line.separator");
            msg += "Nit / CC: " + jsonObjdatos.getString("NIT") + System.getProperty("line.separator");
            msg = System.getProperty("line.separator") + msg;
            msg += "Sucursal: " + st.ajusteTam(jsonObjdatos.getString("NOMTERCERO"),30) + System.getProperty("line.separator");
            msg = System.getProperty("line.separator") + msg;
            msg += "Direccion: " + st.ajusteTam(jsonObjdatos.getString("DIRSUCUR"),30) + System.getProperty("line.separator");
            msg += "Vendedor: " + st.ajusteTam(jsonObjdatos.getString("NOMVENDEDOR"),30) + System.getProperty("line.separator");
            msg += "Obs: " + st.ajusteTam(jsonObjdatos.getString("OBS"),30) + System.getProperty("line.separator");

            mmOutputStream.write(msg.getBytes()); Thread.sleep(100);

            runOnUiThread(new Runnable() {
                public void run() {
                    myLabel.setTextColor(getResources().getColorStateList(R.color.verde));
                    myLabel.setText("Datos Enviados.");
                }
            });

        }
        catch (Exception e) {
            runOnUiThread(new Runnable() {
                public void run() {
                    myLabel.setTextColor(getResources().getColorStateList(R.color.rojo));
                    myLabel.setText("No se pudo enviar la impresion.");
                }
            });
            e.printStackTrace();
        }
        // Clears OK and closes the connection on success and on failure alike; closeBT then ends
        // the process, so each run prints at most one ticket.
        OK = false;
        closeBT();
    }

    // Close the connection to bluetooth printer.
    void closeBT() throws IOException {

        try  {

            // Set first so the listener loop stops polling before its stream is closed under it.
            stopWorker = true;

            if (mmOutputStream != null) {
                mmOutputStream.close();
            }

            if (mmInputStream != null) {
                mmInputStream.close();
            }

            if (mmSocket != null) {
                mmSocket.close();
            }

        }

        catch (final Exception e) {
            runOnUiThread(new Runnable() {
                public void run() {
                    lblEstado.setTextColor(getResources().getColor(R.color.rojo));
                    lblEstado.setText("Se presento el siguiente error: "+e.getMessage());
                }
            });
            e.printStackTrace();
        }

        // Reached on both the success and the error path, so the process always ends after a
        // close, whether from the close button or after a print.
        System.exit(0);

    }

    /**
     * Loads the authorization record for the invoice's authorization and prefix; it needs
     * autorizacion and pref from traedetfact, which is why traeEncabezado starts it only at the
     * end of the chain.
     */
    public class traeautorizacion extends AsyncTask<String, Void, String> {

        String error;
        Stream rStream = new Stream();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            myLabel.setTextColor(getResources().getColorStateList(R.color.naranja));
            myLabel.setText("Conectando a la base de datos, obteniendo autorizacion");
        }

        @Override
        protected String doInBackground(String... strings) {

            try{
                // The values are concatenated into the query without encoding.
                URL url = new URL("http://"+ ipServidor +"/facturasdl/traeautorizacion.php?auto=" + autorizacion + "&pref=" + pref);
                HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
                httpcon.setReadTimeout(10000);
                httpcon.setConnectTimeout(10000);
                httpcon.setRequestMethod("GET");
                httpcon.connect();
                // On a non-200 reply datosfact is not cleared, so onPostExecute parses whatever an
                // earlier request left there, such as traeidfact's response.
                if(httpcon.getResponseCode() == 200){
                    datosfact = rStream.readStream(httpcon.getInputStream());
                }
                httpcon.disconnect();
            } catch (Exception e) {
                error = e.getMessage();
                Log.e("log_tag", "Error parsing data "+e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute("OK");

            try {
                // Turning a missing response into a JSONException sends it to the same error path
                // as malformed JSON, shown on lblEstado.
                if (datosfact == null) {
                    throw new JSONException("No hay respuesta del servidor");
                }
                jsonauto = new JSONArray(datosfact);
                // Only the first row is used; autoFecHasta takes AUTO_VENCE, while sendData prints
                // AUTO_FECHA straight from jsonauto.
                jsonObjauto = jsonauto.getJSONObject(0);
                autoFecDesde = jsonObjauto.getString("AUTO_FECHA");
                autoFecHasta = jsonObjauto.getString("AUTO_VENCE");
                autoDesde = jsonObjauto.getString("AUTO_INICIAL");
                autoHasta = jsonObjauto.getString("AUTO_FINAL");

                myLabel.setTextColor(getResources().getColorStateList(R.color.verde));
                myLabel.setText("Conexion exitosa autorizacion");
                OK = true;
            }
            catch (JSONException e) {
                lblEstado.setTextColor(getResources().getColor(R.color.rojo));
                lblEstado.setText("Se presento el siguiente error: "+e.getMessage());
                e.printStackTrace();
            }
        }
    }


    /**
     * Looks up the seller's latest invoice id, fills numfact with it and then starts loading that
     * invoice's details.
     */
    public class traeidfact extends AsyncTask<String, Void, String> {

        Stream rStream = new Stream();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            myLabel.setTextColor(getResources().getColorStateList(R.color.naranja));
            myLabel.setText("Conectando a la base de datos");
        }

        @Override
        protected String doInBackground(String... strings) {

            try{
                URL url = new URL("http://"+ ipServidor +"/facturasdl/traefactvend.php?codvend="+Vend);
                HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
                httpcon.setReadTimeout(10000);
                httpcon.setConnectTimeout(10000);
                httpcon.setRequestMethod("GET");
                httpcon.connect();
                if(httpcon.getResponseCode() == 200){
                    datosfact = rStream.readStream(httpcon.getInputStream());
                }
                httpcon.disconnect();
            } catch (Exception e) {
                Log.e("log_tag", "Error parsing data " + e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute("OK");

            try {
                if (datosfact == null) {
                    throw new JSONException("No hay respuesta del servidor");
                }
                jsonfact = new JSONArray(datosfact);
                jsonObjfact = jsonfact.getJSONObject(0);
                pref = jsonObjfact.getString("PREF_PRE");
                // The fields are read in order, so if FACT_NUMERO or FACT_ANULADO is missing, the
                // JSONException skips the rest, numfact is not filled and priVez stays true.
                num = jsonObjfact.getString("FACT_NUMERO");
                Anul = jsonObjfact.getString("FACT_ANULADO");
                // Setting the text also fires the numfact watcher, which starts its own
                // traedetfact if the text is 10 or more characters long, alongside the one started
                // below.
                numfact.setText(pref + num);
                priVez = false;
                new traedetfact().execute();

                myLabel.setTextColor(getResources().getColorStateList(R.color.verde));
                myLabel.setText("Conexion exitosa");
            }
            catch (JSONException e) {
                lblEstado.setTextColor(getResources().getColor(R.color.rojo));
                lblEstado.setText("Se presento el siguiente error: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }


    /**
     * Loads the company header row printed at the top of the ticket, then starts traeautorizacion.
     */
    public class traeEncabezado extends AsyncTask<String, Void, String> {

        Stream rStream = new Stream();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            myLabel.setTextColor(getResources().getColorStateList(R.color.naranja));
            myLabel.setText("Obteniendo datos de la compañia");
        }

        @Override
        protected String doInBackground(String... strings) {

            try{
                URL url = new URL("http://"+ ipServidor +"/facturasdl/datoscomp.php");
                HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
                httpcon.setReadTimeout(10000);
                httpcon.setConnectTimeout(10000);
                httpcon.setRequestMethod("GET");
                httpcon.connect();
                if(httpcon.getResponseCode() == 200){
                    datoscomp = rStream.readStream(httpcon.getInputStream());
                }
                httpcon.disconnect();
            } catch (Exception e) {
                Log.e("log_tag_enca", "Error parsing data "+e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute("OK");

            try {
                if (datoscomp == null) {
                    throw new JSONException("No hay respuesta del servidor");
                }
                jsoncomp = new JSONArray(datoscomp);
                jsonObjcomp = jsoncomp.getJSONObject(0);
                myLabel.setTextColor(getResources().getColorStateList(R.color.verde));
                myLabel.setText("Conexion exitosa");
                new traeautorizacion().execute();
            }
            catch (JSONException e) {
                lblEstado.setTextColor(getResources().getColor(R.color.rojo));
                lblEstado.setText("Se presento el siguiente error: "+e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the detail rows of the invoice named in numfact for the configured seller, then starts
     * the company and authorization lookups.
     */
    public class traedetfact extends AsyncTask<String, Void, String> {

        Stream rStream = new Stream();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            int tam = numfact.length();
            // The last eight characters are the number and the rest is the prefix: "FVE00001234"
            // (11 characters) gives num "00001234" and pref "FVE".
            num = numfact.getText().subSequence(tam-8, tam).toString();
            pref = numfact.getText().subSequence(0, tam-8).toString();
            myLabel.setTextColor(getResources().getColorStateList(R.color.naranja));
            myLabel.setText("Conectando a la base de datos");
        }

        @Override
        protected String doInBackground(String... strings) {

            // Cleared before each request, so a failed or non-200 lookup shows "not found" instead
            // of a previous invoice's rows.
            datosdoc = null;
            try{
                // user-typed values are encoded so they cannot add query parameters
                URL url = new URL("http://"+ ipServidor +"/facturasdl/imprfac.php?pref=" + URLEncoder.encode(pref, "UTF-8")
                        + "&num=" + URLEncoder.encode(num, "UTF-8") + "&vend=" + URLEncoder.encode(Vend, "UTF-8"));
                HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
                httpcon.setReadTimeout(10000);
                httpcon.setConnectTimeout(10000);
                httpcon.setRequestMethod("GET");
                httpcon.connect();
                if(httpcon.getResponseCode() == 200){
                    datosdoc = rStream.readStream(httpcon.getInputStream());
                }
                httpcon.disconnect();
            } catch (Exception e) {
                Log.e("log_tag", "Error parsing data "+e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute("OK");

            try {
                // A response of "[]" is only 2 characters long, so an empty result takes the
                // not-found branch without being parsed.
                if (datosdoc != null && datosdoc.length() > 2) {
                    jsondatos = new JSONArray(datosdoc);
                    if (jsondatos.length() > 0) {
                        jsonObjdatos = jsondatos.getJSONObject(0);
                        Anul = jsonObjdatos.getString("ANULADO");
                        autorizacion = jsonObjdatos.getString("AUTORIZACION");
                        if (Anul.equals("S")) {
                            clie.setText("Factura anulada");
                        } else {
                            clie.setText("Cliente: " + jsonObjdatos.getString("NOMCLIENTE"));
                        }
                        // The chain goes on for an annulled invoice too; imprimir is what refuses
                        // to print it.
                        new traeEncabezado().execute();

                        myLabel.setTextColor(getResources().getColorStateList(R.color.verde));
                        myLabel.setText("Conexion exitosa");
                    }
                }
                else {
                    // Clearing Anul makes imprimir report that there is no document, instead of
                    // printing rows left from an earlier invoice.
                    Anul = null;
                    myLabel.setTextColor(getResources().getColorStateList(R.color.rojo));
                    myLabel.setText("No se encontro la factura indicada para este vendedor");
                }
            }
            catch (JSONException e) {
                lblEstado.setTextColor(getResources().getColor(R.color.rojo));
                lblEstado.setText("Se presento el siguiente error: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

}
