/*
 * Edits the four connection settings: onCreate copies the vendedor, nomvend, nombre_impresora and
 * ip_servidor strings from the default SharedPreferences into four fields. The save button writes
 * the fields back under the same keys, opens Inicio and closes this screen.
 */
package com.pelridex.printerapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class configVend extends AppCompatActivity {

    EditText vendedor, nomvend, impresora, ipServidor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_vend);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        vendedor = findViewById(R.id.vendedor);
        nomvend = findViewById(R.id.nomvend);
        impresora = findViewById(R.id.nombre_impresora);
        ipServidor = findViewById(R.id.ip_servidor);
        // A key that was never saved shows as an empty field because of the "" default.
        vendedor.setText(preferences.getString("vendedor", ""));
        nomvend.setText(preferences.getString("nomvend", ""));
        impresora.setText(preferences.getString("nombre_impresora", ""));
        ipServidor.setText(preferences.getString("ip_servidor", ""));

        Button guardar = findViewById(R.id.guardar);
        guardar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("vendedor", vendedor.getText().toString());
                editor.putString("nomvend", nomvend.getText().toString());
                editor.putString("nombre_impresora", impresora.getText().toString());
                editor.putString("ip_servidor", ipServidor.getText().toString());
                // apply updates the in-memory preferences at once and writes to disk later, so the
                // Inicio started next already sees the new values; text is stored as typed, and an
                // empty field stores "".
                editor.apply();
                startActivity(new Intent(getBaseContext(), Inicio.class));
                // finish closes this screen so it does not stay under Inicio.
                finish();
            }
        });
    }
}
