package com.pelridex.printerapp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

// Lectura de las respuestas del servidor y columnas de ancho fijo del tiquete
public class Stream {

    // Devuelve el cuerpo de la respuesta como texto
    public String readStream(InputStream in) throws IOException {
        Reader reader = new InputStreamReader(in, "UTF-8");
        StringBuilder texto = new StringBuilder();
        char[] buffer = new char[1024];
        int leidos;
        while ((leidos = reader.read(buffer)) != -1) {
            texto.append(buffer, 0, leidos);
        }
        reader.close();
        return texto.toString();
    }

    // Numero alineado a la derecha en tam columnas
    public String imprimaNumero(String numero, int tam) {
        return String.format("%" + tam + "s", numero);
    }

    // Texto cortado o completado con espacios hasta tam columnas
    public String ajusteTam(String texto, int tam) {
        return agregueEspacios(texto.length() > tam ? texto.substring(0, tam) : texto, tam);
    }

    // Texto completado con espacios a la derecha hasta tam columnas, sin cortarlo
    public String agregueEspacios(String texto, int tam) {
        return String.format("%-" + tam + "s", texto);
    }
}
