/*
 * Robolectric tests that drive Inicio against a ServidorFacturas started on a free local port for
 * each test, with ip_servidor pointed at it. Inicio's AsyncTasks are routed to a paused executor,
 * and esperar alternates that executor with the main looper until no work is left. The tests then
 * check labels, started activities, preferences and the bytes written to a shadow Bluetooth
 * socket, and salida traps System.exit through a SecurityManager so the exit status can be
 * asserted.
 */
package com.pelridex.printerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import facturasdl.ServidorFacturas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.Permission;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class InicioTest {

    /**
     * The expected ticket text joins its lines with the platform separator, so these assertions
     * match only while Inicio ends ticket lines with that separator too.
     */
    static final String NL = System.lineSeparator();
    ServidorFacturas servidor;
    SharedPreferences preferencias;
    PausedExecutorService tareas = new PausedExecutorService();

    @Before
    public void iniciarServidor() throws Exception {
        servidor = new ServidorFacturas();
        preferencias = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Makes every AsyncTask that Inicio starts wait in tareas until runAll, so background
        // requests run only inside esperar or the test's own loops.
        ShadowPausedAsyncTask.overrideExecutor(tareas);
    }

    @After
    public void detenerServidor() {
        servidor.detener();
    }

    // Starts Inicio with the vendor configured and the server stand-in as ip_servidor, and lets its requests finish
    Inicio abrir(String vendedor, String nombre) {
        // apply changes the in-memory preferences at once, so the activity built next already
        // reads these values in its setup.
        preferencias.edit().putString("vendedor", vendedor).putString("nomvend", nombre)
                .putString("ip_servidor", servidor.direccion()).apply();
        Inicio inicio = Robolectric.buildActivity(Inicio.class).setup().get();
        esperar();
        return inicio;
    }

    void esperar() {
        // A finished task posts its result to the main looper, and that result can start another
        // task, so the loop repeats while runAll still ran something. Setting numfact, for
        // example, queues one lookup: the first pass runs it (runAll returns 1), and the second
        // pass delivers its result and finds nothing queued, which ends the loop.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (tareas.runAll() > 0);
    }

    String texto(Inicio inicio, int id) {
        // Throws ClassCastException if the id does not belong to a TextView.
        return ((TextView) inicio.findViewById(id)).getText().toString();
    }

    // Runs the action, waits up to five seconds for the app to end, and returns the status that it passed to
    // System.exit, or -1
    static int salida(Callable<?> accion) throws Exception {
        // -1 stands for "no exit seen", because checkExit overwrites it with the real status.
        final AtomicInteger estado = new AtomicInteger(-1);
        SecurityManager anterior = System.getSecurityManager();
        // The empty checkPermission lets every other check pass, including the setSecurityManager
        // call in finally. checkExit records the status and throws, so the JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permiso) {
            }

            @Override
            public void checkExit(int status) {
                estado.set(status);
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
        try {
            accion.call();
            // The exit can come from another thread, so the loop polls up to 500 times 10 ms, five
            // seconds in all. An exit on this thread instead throws the SecurityException straight
            // into the catch below.
            for (int i = 0; estado.get() == -1 && i < 500; i++) {
                Thread.sleep(10);
            }
        } catch (SecurityException e) {
            // the app ended
        } finally {
            // Restores the previous manager even when the action fails, so later tests run without
            // the exit trap.
            System.setSecurityManager(anterior);
        }
        return estado.get();
    }

    BluetoothAdapter impresoraEmparejada(boolean encendido) {
        // Pairs one device and stores its name as nombre_impresora; the last test shows that a
        // paired device with another name is not found, so Inicio's lookup matches on this name.
        BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adaptador).setEnabled(encendido);
        BluetoothDevice impresora = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(impresora).setName("SPP-R300");
        shadowOf(adaptador).setBondedDevices(Collections.singleton(impresora));
        preferencias.edit().putString("nombre_impresora", "SPP-R300").apply();
        return adaptador;
    }

    @Test
    public void sinVendedorGuardaValoresPorDefectoYAbreConfiguracion() {
        // Nothing is stored under vendedor here, unlike abrir, so Inicio takes its first-run path:
        // it saves a printer name and a non-empty server address, opens configVend and finishes.
        Inicio inicio = Robolectric.buildActivity(Inicio.class).setup().get();

        assertEquals("No se encontro ningun vendedor configurado", texto(inicio, R.id.label));
        assertEquals(configVend.class.getName(), shadowOf(inicio).getNextStartedActivity().getComponent().getClassName());
        assertTrue(inicio.isFinishing());
        assertEquals("SPP-R300", preferencias.getString("nombre_impresora", ""));
        assertFalse(preferencias.getString("ip_servidor", "").isEmpty());
    }

    @Test
    public void conVendedorCargaSuUltimaFactura() {
        Inicio inicio = abrir("01", "Carlos Ruiz");

        assertEquals("Vendedor: Carlos Ruiz", texto(inicio, R.id.vende));
        // Vendor 01 has several invoices, and the server answers with the one whose FECHA plus
        // HORA sorts last, here FV00000110.
        assertEquals("FV00000110", texto(inicio, R.id.numfact));
        assertEquals("Cliente: Minimercado San Jose de los Andes Limitada", texto(inicio, R.id.client));
        assertEquals("Conexion exitosa autorizacion", texto(inicio, R.id.label));

        // with the server down, the error is shown
        servidor.detener();
        Inicio sinServidor = abrir("01", "Carlos Ruiz");
        // The second activity's request fails against the stopped server, and the error appears in
        // txtEstado, not in label.
        assertEquals("Se presento el siguiente error: No hay respuesta del servidor", texto(sinServidor, R.id.txtEstado));
    }

    @Test
    public void buscaLaFacturaEscritaDelVendedor() {
        Inicio inicio = abrir("01", "Carlos Ruiz");

        inicio.numfact.setText("FV00000101");
        esperar();
        assertEquals("Cliente: Tienda La Esquina", texto(inicio, R.id.client));

        // not found: the invoice before is no longer there to print
        inicio.numfact.setText("FV00000102");
        esperar();
        assertEquals("No se encontro la factura indicada para este vendedor", texto(inicio, R.id.label));
        inicio.findViewById(R.id.send).performClick();
        assertEquals("No hay ningun documento para imprimir", texto(inicio, R.id.label));

        inicio.numfact.setText("FV00000105");
        esperar();
        assertEquals("Factura anulada", texto(inicio, R.id.client));

        // with the server down, the invoice before is not shown as this one
        servidor.detener();
        inicio.numfact.setText("FV00000101");
        esperar();
        // When the server is down, the client line is emptied and the label shows the same message
        // as for a missing invoice.
        assertEquals("", texto(inicio, R.id.client));
        assertEquals("No se encontro la factura indicada para este vendedor", texto(inicio, R.id.label));
    }

    @Test
    public void imprimeLaFacturaYTermina() throws Exception {
        impresoraEmparejada(true);
        final Inicio inicio = abrir("01", "Carlos Ruiz");
        final ByteArrayOutputStream tiquete = new ByteArrayOutputStream();
        final CountDownLatch leer = new CountDownLatch(1);
        // Plays the printer: it waits up to five seconds for Inicio to open mmSocket, feeds the
        // "Papel OK" reply and waits for the latch. It then reads the output sink until end of
        // stream, so tiquete holds every byte Inicio wrote before closing its side.
        Thread impresora = new Thread(() -> {
            try {
                for (int i = 0; inicio.mmSocket == null && i < 500; i++) {
                    Thread.sleep(10);
                }
                shadowOf(inicio.mmSocket).getInputStreamFeeder().write("Papel OK\n".getBytes());
                // the printer takes the ticket once its reply is on the screen
                leer.await(5, TimeUnit.SECONDS);
                InputStream recibido = shadowOf(inicio.mmSocket).getOutputStreamSink();
                for (int b; (b = recibido.read()) != -1; ) {
                    tiquete.write(b);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        impresora.start();

        // while the ticket is written, the screen still answers and shows the line that the printer sent back
        final boolean[] respuestaMostrada = {false};
        // Printing ends the app with status 0. Inside salida the main looper is idled for up to
        // 300 times 10 ms until the printer's reply reaches label, and only then does the latch
        // let the printer thread read the ticket.
        assertEquals(0, salida(() -> {
            inicio.findViewById(R.id.send).performClick();
            for (int i = 0; !respuestaMostrada[0] && i < 300; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                respuestaMostrada[0] = "Papel OK".equals(texto(inicio, R.id.label));
                Thread.sleep(10);
            }
            leer.countDown();
            return null;
        }));
        impresora.join(5000);
        assertTrue(respuestaMostrada[0]);

        String t = tiquete.toString();
        assertTrue(t, t.contains("DISTRIBUIDORA EL NORTE S.A.S." + NL + "          900123456-4"));
        assertTrue(t, t.contains("Res. DIAN No 18764000001234 de 2026-01-15" + NL + "       Desde: 00000001   Hasta: 00005000"));
        assertTrue(t, t.contains("Factura de Venta: FV 00000110" + NL + "Fecha y Hora: 2026-12-05  16:20"));
        // The code is padded to 14 columns and the description to 26 columns. The amount is
        // quantity times price: 3.00 times 9,500.00 gives 28,500.00.
        assertTrue(t, t.contains("7702002       Aceite de girasol botella " + NL
                + "3.00          BOTELLA       $       9,500.00    $      28,500.00" + NL));
        assertTrue(t, t.contains("7703003       Panela redonda            " + NL
                + "12.00         UNIDAD        $       1,800.00    $      21,600.00" + NL));
        // 28,500.00 plus 21,600.00 plus 5,415.00 tax gives 55,515.00.
        assertTrue(t, t.contains("TOTAL:        $      55,515.00" + NL));
        // Counts invoice lines, 2, not units, which would be 3 plus 12, or 15.
        assertTrue(t, t.contains("Total articulos vendidos:  2" + NL));
        // Only the first item carries the 19% rate: 19% of 28,500.00 is 5,415.00.
        assertTrue(t, t.contains("  19%                28,500.00                 5,415.00" + NL));
        // The client name is cut to its first 35 characters, "Minimercado San Jose de los Andes
        // L".
        assertTrue(t, t.contains("Cliente: Minimercado San Jose de los Andes L" + NL + "Nit / CC: 900777888"));
        assertTrue(t, t.endsWith("Obs: Entregar en la manana         " + NL));
        // The final "Datos Enviados." label is posted to the main looper, so it shows only after
        // this idle.
        esperar();
        assertEquals("Datos Enviados.", texto(inicio, R.id.label));
    }

    @Test
    public void noImprimeFacturaAnuladaNiConBluetoothApagado() {
        BluetoothAdapter adaptador = impresoraEmparejada(true);
        Inicio inicio = abrir("01", "Carlos Ruiz");

        inicio.numfact.setText("FV00000105");
        esperar();
        inicio.findViewById(R.id.send).performClick();
        assertEquals("La factura esta anulada, No es posible imprimirla", texto(inicio, R.id.label));
        // An annulled invoice is refused before any socket is opened.
        assertNull(inicio.mmSocket);

        inicio.numfact.setText("FV00000101");
        esperar();
        shadowOf(adaptador).setEnabled(false);
        inicio.findViewById(R.id.send).performClick();
        Intent pedido = shadowOf(inicio).getNextStartedActivity();
        // With Bluetooth off, send asks to make the device discoverable instead of connecting.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, pedido.getAction());
        assertNull(inicio.mmSocket);

        // no paired device has the configured name
        shadowOf(adaptador).setEnabled(true);
        BluetoothDevice otra = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(otra).setName("OTRA");
        shadowOf(adaptador).setBondedDevices(Collections.singleton(otra));
        inicio.findViewById(R.id.send).performClick();
        // The error names the configured printer, SPP-R300, not the paired device that was found.
        assertEquals("No se pudo establecer la conexion con la impresora SPP-R300", texto(inicio, R.id.label));
    }

    @Test
    public void cerrarTerminaLaApp() throws Exception {
        Inicio inicio = abrir("01", "Carlos Ruiz");

        // The close button also ends the app with status 0.
        assertEquals(0, salida(() -> inicio.findViewById(R.id.close).performClick()));
    }
}
