/*
 * Robolectric test of configVend: it seeds a printer name, checks that the field shows it, types
 * the other three settings and saves. It then checks all four keys, that Inicio was started and
 * that the screen is finishing.
 */
package com.pelridex.printerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class configVendTest {

    @Test
    public void guardaLosDatosYVuelveAInicio() {
        SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the value is in place before configVend reads it during
        // setup.
        preferencias.edit().putString("nombre_impresora", "SPP-R300").commit();
        configVend config = Robolectric.buildActivity(configVend.class).setup().get();
        assertEquals("SPP-R300", ((EditText) config.findViewById(R.id.nombre_impresora)).getText().toString());

        ((EditText) config.findViewById(R.id.vendedor)).setText("02");
        ((EditText) config.findViewById(R.id.nomvend)).setText("Lucia Gomez");
        ((EditText) config.findViewById(R.id.ip_servidor)).setText("127.0.0.1:8080");
        config.findViewById(R.id.guardar).performClick();

        assertEquals("02", preferencias.getString("vendedor", ""));
        assertEquals("Lucia Gomez", preferencias.getString("nomvend", ""));
        // The printer field was not edited, so it keeps the loaded "SPP-R300", because save writes
        // back whatever each field holds.
        assertEquals("SPP-R300", preferencias.getString("nombre_impresora", ""));
        assertEquals("127.0.0.1:8080", preferencias.getString("ip_servidor", ""));
        assertEquals(Inicio.class.getName(), shadowOf(config).getNextStartedActivity().getComponent().getClassName());
        assertTrue(config.isFinishing());
    }
}
