// Stand-in for the resizer's image output: writes a small valid PNG (a colour picked from a seed, with a lighter band) using only the JDK.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

class Png {

    /**
     * Unlike a real resizer, this reads no source image: the picture depends only on the width,
     * the height and the seed.
     */
    static byte[] solid(int width, int height, int seed) {
        int r = 80 + (seed & 0x7f), g = 80 + ((seed >> 8) & 0x7f), b = 80 + ((seed >> 16) & 0x7f);
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            DeflaterOutputStream deflate = new DeflaterOutputStream(pixels);
            byte[] row = new byte[1 + width * 3];
            for (int y = 0; y < height; y++) {
                boolean band = y > height / 3 && y < height * 2 / 3;
                for (int x = 0; x < width; x++) {
                    row[1 + x * 3] = (byte) (band ? (r + 255) / 2 : r);
                    row[2 + x * 3] = (byte) (band ? (g + 255) / 2 : g);
                    row[3 + x * 3] = (byte) (band ? (b + 255) / 2 : b);
                }
                deflate.write(row);
            }
            deflate.close();

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(png);
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(width);
            h.writeInt(height);
            h.write(new byte[] {8, 2, 0, 0, 0}); // 8-bit RGB, no interlace
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
