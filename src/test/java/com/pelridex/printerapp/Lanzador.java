package com.pelridex.printerapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import facturasdl.ServidorFacturas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The app's start (README): under Robolectric, its Android host here, with the invoice server stand-in up and
// ip_servidor pointed at it, builds and resumes Inicio, follows the activity that it opens and prints each screen.
// Not a test: run it with mvn -q test -Dtest=Lanzador, optionally -Dvendedor=.. -Dnomvend=.. -Dnombre_impresora=..
@RunWith(RobolectricTestRunner.class)
public class Lanzador {

    @Test
    public void iniciar() throws Exception {
        ServidorFacturas servidor = new ServidorFacturas();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        editor.putString("ip_servidor", servidor.direccion());
        for (String clave : new String[] {"vendedor", "nomvend", "nombre_impresora"}) {
            if (System.getProperty(clave) != null) {
                editor.putString(clave, System.getProperty(clave));
            }
        }
        editor.apply();

        Activity pantalla = Robolectric.buildActivity(Inicio.class).setup().get();
        // the app's requests run on their own threads: give them two seconds
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        mostrar(pantalla);
        Intent siguiente = shadowOf(pantalla).getNextStartedActivity();
        if (siguiente != null) {
            mostrar(Robolectric.buildActivity(Class.forName(siguiente.getComponent().getClassName()).asSubclass(Activity.class), siguiente).setup().get());
        }
        servidor.detener();
    }

    static void mostrar(Activity pantalla) {
        System.out.println("=== " + pantalla.getClass().getSimpleName() + (pantalla.isFinishing() ? " (closing)" : ""));
        mostrar(pantalla.getWindow().getDecorView());
    }

    static void mostrar(View vista) {
        if (vista instanceof EditText) {
            CharSequence pista = ((EditText) vista).getHint();
            System.out.println("[" + (pista == null ? "" : pista + ": ") + ((EditText) vista).getText() + "]");
        } else if (vista instanceof TextView && ((TextView) vista).length() > 0) {
            System.out.println(((TextView) vista).getText());
        } else if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                mostrar(((ViewGroup) vista).getChildAt(i));
            }
        }
    }
}
