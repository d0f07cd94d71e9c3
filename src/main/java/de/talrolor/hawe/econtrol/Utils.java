package de.talrolor.hawe.econtrol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.joou.UByte;

public class Utils {

    public static byte[] transformToByteArray(UByte[] data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = data[i].byteValue();
        }
        return bytes;
    }

    public static UByte[] transformToUByteArray(byte[] data) {
        UByte[] uBytes = new UByte[data.length];
        for (int i = 0; i < data.length; i++) {
            uBytes[i] = UByte.valueOf(data[i]);
        }
        return uBytes;
    }

    public static byte[] toByteArray(InputStream stream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = stream.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        stream.close();
        return output.toByteArray();
    }
}
