/*
 * Tests Thumb3d.render on small STL, PLY and HDPP files written to a temporary folder. Each test
 * checks the bitmap size, the number of paths drawn, the point count of each path and the paint
 * colours used. Robolectric's bitmap description records paths but no colours and no circles, so
 * the Recorder shadow collects the paint colours of drawPath and drawCircle into static lists,
 * which clear() empties before each test. pathSizes parses the description, and assertAll sorts
 * colours into pure red or not.
 */
package org.example.chease;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

/**
 * The Config applies Recorder in place of the default Canvas shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Thumb3dTest.Recorder.class)
public class Thumb3dTest {
    /**
     * pathSizes expects the farthest point at 46 from the centre 50, that is 50 minus a 4 % margin
     * of 100.
     */
    private static final int SIDE = 100;

    /** The legacy canvas, also noting paint colours: the bitmap's description has no colours and no circles. */
    @Implements(Canvas.class)
    public static class Recorder extends ShadowLegacyCanvas {
        /**
         * The lists are static and shared by every canvas, so without clear() colours from earlier
         * tests would pile up and break the size and order checks.
         */
        static final List<Integer> pathColours = new ArrayList<>(), circleColours = new ArrayList<>();

        /**
         * The colour is noted first, then the legacy shadow is called so the path still shows up
         * in the bitmap description.
         */
        @Implementation protected void drawPath(Path path, Paint paint) {
            pathColours.add(paint.getColor());
            super.drawPath(path, paint);
        }

        @Implementation protected void drawCircle(float x, float y, float r, Paint paint) {
            circleColours.add(paint.getColor());
            super.drawCircle(x, y, r, paint);
        }
    }

    /**
     * A fresh folder is made for each test, so names given to file() may repeat across tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before public void clear() { Recorder.pathColours.clear(); Recorder.circleColours.clear(); }

    private File file(String name, byte[] data) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), data);
        return f;
    }

    private static byte[] ascii(String s) { return s.getBytes(StandardCharsets.US_ASCII); }

    /** Renders the file and returns the number of points of each drawn path; the farthest point lies on the 4 % margin. */
    private List<Integer> pathSizes(File f) {
        Bitmap b = Thumb3d.render(f, SIDE);
        assertNotNull(f.getName(), b);
        assertEquals(SIDE + "x" + SIDE, b.getWidth() + "x" + b.getHeight());
        List<Integer> sizes = new ArrayList<>();
        float far = 0;
        // Each drawPath leaves one line starting with "Path ". Its points appear as "Point(x,y,"
        // and only x and y are read; a point at (4,50) gives a distance of 46.
        for (String line : shadowOf(b).getDescription().split("\n")) {
            if (!line.startsWith("Path ")) continue;
            // The class allows digits, minus, dot and E, so floats printed in exponent form still
            // match.
            Matcher m = Pattern.compile("Point\\(([-\\d.E]+),([-\\d.E]+),").matcher(line);
            int n = 0;
            while (m.find()) {
                n++;
                for (int g = 1; g <= 2; g++) far = Math.max(far, Math.abs(Float.parseFloat(m.group(g)) - SIDE / 2f));
            }
            sizes.add(n);
        }
        // This is skipped when no path was drawn, as with the point cloud, which only draws
        // circles.
        if (!sizes.isEmpty()) assertEquals(46f, far, 0.01f);
        return sizes;
    }

    /**
     * Every colour must have some red. With red true, green and blue must both be zero; with red
     * false, at least one of them must be set, as with 0xFFCC3326.
     */
    private static void assertAll(List<Integer> colours, boolean red) {
        for (int c : colours) {
            assertTrue(Integer.toHexString(c), Color.red(c) > 0);
            assertEquals(Integer.toHexString(c), red, Color.green(c) == 0 && Color.blue(c) == 0);
        }
    }

    @Test
    public void drawsEachTriangleOfBinaryAndAsciiStl() throws Exception {
        float[][] tris = {{0, 0, 0, 1, 0, 0, 0, 1, 0}, {0, 0, 0, 0, 1, 0, 0, 0, 1}};
        // Binary STL layout: an 80-byte header, a little-endian triangle count, then 50 bytes per
        // triangle (normal, three vertices, a 2-byte attribute), so 84 + 50 × 2 = 184 bytes.
        ByteBuffer bin = ByteBuffer.allocate(84 + 50 * tris.length).order(ByteOrder.LITTLE_ENDIAN);
        // The header bytes stay zero and only the count is written after them.
        bin.position(80);
        bin.putInt(tris.length);
        StringBuilder text = new StringBuilder("solid part\n");
        for (float[] t : tris) {
            bin.putFloat(0).putFloat(0).putFloat(1);
            text.append("facet normal 0 0 1\nouter loop\n");
            for (int i = 0; i < 9; i += 3) {
                bin.putFloat(t[i]).putFloat(t[i + 1]).putFloat(t[i + 2]);
                text.append("vertex ").append(t[i]).append(' ').append(t[i + 1]).append(' ').append(t[i + 2]).append('\n');
            }
            bin.putShort((short) 0);
            text.append("endloop\nendfacet\n");
        }
        text.append("endsolid part\n");

        assertEquals(List.of(3, 3), pathSizes(file("binary.stl", bin.array())));
        // The upper-case extension checks that the suffix is matched regardless of case.
        assertEquals(List.of(3, 3), pathSizes(file("text.STL", ascii(text.toString()))));
        // Two files with two triangles each give four paths, and none of them is pure red.
        assertEquals(4, Recorder.pathColours.size());
        assertAll(Recorder.pathColours, false);
    }

    @Test
    public void drawsPlyFacesInTheirVertexColours() throws Exception {
        String head = "ply\nformat binary_little_endian 1.0\nelement vertex 4\nproperty float x\nproperty float y\n"
                + "property float z\nproperty uchar red\nproperty uchar green\nproperty uchar blue\n"
                + "element face 1\nproperty list uchar int vertex_indices\nend_header\n";
        // Each vertex takes 15 bytes (three 4-byte floats and three colour bytes), and the face
        // takes one count byte plus four 4-byte indices.
        ByteBuffer b = ByteBuffer.allocate(head.length() + 4 * 15 + 1 + 4 * 4).order(ByteOrder.LITTLE_ENDIAN);
        b.put(ascii(head));
        float[] square = {0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0};
        // Every vertex is pure red, so the faces drawn from them must be pure red as well.
        for (int i = 0; i < 12; i += 3) b.putFloat(square[i]).putFloat(square[i + 1]).putFloat(square[i + 2]).put((byte) 255).put((byte) 0).put((byte) 0);
        // The face list is a uchar count of 4 followed by four int indices.
        b.put((byte) 4).putInt(0).putInt(1).putInt(2).putInt(3);

        assertEquals(List.of(3, 3), pathSizes(file("quad.ply", b.array())));   // the quad as two triangles
        assertAll(Recorder.pathColours, true);
    }

    @Test
    public void drawsPlyWithoutFacesAsColouredPoints() throws Exception {
        // An ASCII PLY with no face element; its three vertices are red, green and blue.
        String ply = "ply\nformat ascii 1.0\nelement vertex 3\nproperty float x\nproperty float y\nproperty float z\n"
                + "property uchar red\nproperty uchar green\nproperty uchar blue\nend_header\n"
                + "0 0 0 255 0 0\n1 0 0 0 255 0\n0 1 1 0 0 255\n";

        assertEquals(List.of(), pathSizes(file("cloud.ply", ascii(ply))));
        // Draw order is not checked. As signed ints the three colours sort blue, green, red,
        // because 0xFFFF0000 is the largest of the three negatives.
        Collections.sort(Recorder.circleColours);
        assertEquals(List.of(0xFF0000FF, 0xFF00FF00, 0xFFFF0000), Recorder.circleColours);
    }

    @Test
    public void drawsHdppMarginsByTypeAndToothCentres() throws Exception {
        // One three-point coping margin, one emergence margin whose unreadable "bad" point leaves
        // two, one one-point margin, and one tooth centre.
        String hdpp = "<Case><Tooth number=\"11\"><Center>0 0 0.5</Center>\n"
                + "<Margin type=\"coping\"><P>1 0 0</P><P>0 1 0</P><P>-1 0 0</P></Margin>\n"
                + "<Margin type=\"emergence\"><P>1 0 1</P><P>bad</P><P>0 1 1</P></Margin>\n"
                + "<Margin type=\"coping\"><P>9 9 9</P></Margin></Tooth></Case>\n";

        assertEquals(List.of(3, 2), pathSizes(file("case.hdpp", ascii(hdpp))));   // the one-point margin is left out
        // Coping and emergence margins get different colours, drawn in file order.
        assertEquals(List.of(0xFF1A5FCC, 0xFFCC3326), Recorder.pathColours);
        // The tooth centre is drawn as a single dark grey circle.
        assertEquals(List.of(0xFF222222), Recorder.circleColours);
    }

    @Test
    public void returnsNullWhenNothingCanBeDrawn() throws Exception {
        // The text has vertex lines but no facet lines.
        byte[] stl = ascii("solid s\nvertex 0 0 0\nvertex 1 0 0\nvertex 0 1 0\nendsolid s\n");
        // The .obj suffix alone gives null, although the content matches the STL tested below.
        assertNull(Thumb3d.render(file("model.obj", stl), SIDE));
        // A side of 0 gives null.
        assertNull(Thumb3d.render(file("model.stl", stl), 0));
        // Three NaN vertices leave nothing finite to place, and the result is null.
        assertNull(Thumb3d.render(file("nan.stl", ascii("vertex NaN NaN NaN\n".repeat(3))), SIDE));
    }
}
