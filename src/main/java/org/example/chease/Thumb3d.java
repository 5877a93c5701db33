/*
 * Draws a small square thumbnail of an STL, PLY or hdpp file on the CPU, with no GL surface.
 * render chooses a parser by file extension. STL and PLY files give triangles, and a PLY with no
 * faces gives a coloured point cloud instead. hdpp files give typed margin polylines and tooth
 * centre points. All geometry is centred on its bounding box, turned by fixed yaw and pitch, and
 * scaled to fit. It is then painted in this order: depth-sorted shaded triangles, depth-sorted
 * cloud points, polylines, and centre dots. Any failure yields null.
 */
package org.example.chease;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 三维文件（STL、PLY、hdpp）的缩略图：
 * 不建立 GL、不建立 Surface，用纯 CPU 正交投影到一张小 Bitmap 上。
 */
final class Thumb3d {

    /**
     * Files larger than this are refused before readAll, which holds the whole file in memory at
     * once.
     */
    private static final long MAX_BYTES = 125829120L;   // 120 MB
    /**
     * Parsers keep every step-th triangle, with step = count / MAX_TRIANGLES. For example, 100000
     * triangles give step 2 and keep 50000, while 79999 give step 1 and keep all of them.
     */
    private static final int MAX_TRIANGLES = 40000;   // 抽样后的三角形上限
    // 视角（弧度）：先绕 Z 轴转 YAW，再绕 X 轴转 PITCH。
    private static final double YAW = 0.6, PITCH = -1.0;

    private Thumb3d() {}

    /** 把 STL、PLY 或 hdpp 渲染成一张 side 像素见方的 Bitmap；格式不支持、文件过大或读不出时返回 null。 */
    static Bitmap render(File file, int side) {
        try {
            // createBitmap rejects a non-positive width or height, so side is checked before any
            // work is done.
            if (file.length() > MAX_BYTES || side <= 0) return null;
            byte[] b = readAll(file);
            // The format comes only from the lower-cased file extension, never from the file
            // content.
            String n = file.getName().toLowerCase();
            List<Tri> tris = new ArrayList<>();
            List<float[]> lines = new ArrayList<>();     // 每条为连续的 xyz 点
            List<String> types = new ArrayList<>();
            List<float[]> centers = new ArrayList<>();
            List<float[]> cloud = new ArrayList<>();     // 彩色点云 [x,y,z,r,g,b,...]

            // Each parser fills only its own lists. The other lists stay empty, so the loops below
            // skip them.
            if (n.endsWith(".stl")) parseStl(b, tris);
            else if (n.endsWith(".ply")) parsePly(b, tris, cloud);
            else if (n.endsWith(".hdpp")) parseHdpp(b, lines, types, centers);
            else return null;

            // 包围盒：minX minY minZ maxX maxY maxZ。
            double[] box = {1e30, 1e30, 1e30, -1e30, -1e30, -1e30};
            // The box starts at plus and minus 1e30, so the first real point sets both ends.
            // Comparisons with NaN are false, so a NaN coordinate never moves the box.
            for (Tri t : tris) for (int i = 0; i < 9; i += 3) grow(box, t.v[i], t.v[i + 1], t.v[i + 2]);
            for (float[] l : lines) for (int i = 0; i + 2 < l.length; i += 3) grow(box, l[i], l[i + 1], l[i + 2]);
            for (float[] c : centers) grow(box, c[0], c[1], c[2]);
            for (float[] p : cloud) grow(box, p[0], p[1], p[2]);
            // No point grew the box, so min stayed at 1e30, above max at -1e30.
            if (box[0] > box[3]) return null;   // 一个有效顶点都没有

            // The box centre becomes the rotation origin, which places the model in the middle of
            // the thumbnail.
            double cx = (box[0] + box[3]) / 2, cy = (box[1] + box[4]) / 2, cz = (box[2] + box[5]) / 2;

            double[] rt = new double[3];
            // If every point coincides, ext stays tiny and all points project onto the centre
            // pixel. A point with a NaN coordinate is left out here, as it is of the box.
            double ext = 1e-9;   // 防止除零
            // ext is the largest absolute screen x or y after rotation, measured point by point
            // rather than from the box corners, so the fit is tight for this particular view.
            for (Tri t : tris) for (int i = 0; i < 9; i += 3) {
                rot(t.v[i], t.v[i + 1], t.v[i + 2], cx, cy, cz, rt);
                if (!Double.isNaN(rt[0] + rt[1])) ext = Math.max(ext, Math.max(Math.abs(rt[0]), Math.abs(rt[1])));
            }
            for (float[] l : lines) for (int i = 0; i + 2 < l.length; i += 3) {
                rot(l[i], l[i + 1], l[i + 2], cx, cy, cz, rt);
                if (!Double.isNaN(rt[0] + rt[1])) ext = Math.max(ext, Math.max(Math.abs(rt[0]), Math.abs(rt[1])));
            }
            for (float[] c : centers) {
                rot(c[0], c[1], c[2], cx, cy, cz, rt);
                if (!Double.isNaN(rt[0] + rt[1])) ext = Math.max(ext, Math.max(Math.abs(rt[0]), Math.abs(rt[1])));
            }
            for (float[] p : cloud) {
                rot(p[0], p[1], p[2], cx, cy, cz, rt);
                if (!Double.isNaN(rt[0] + rt[1])) ext = Math.max(ext, Math.max(Math.abs(rt[0]), Math.abs(rt[1])));
            }
            // Example: with side 200 and ext 10, scale is 9.2. The farthest point then lands 92 px
            // from the 100 px centre, leaving an 8 px margin.
            double scale = side * 0.46 / ext;

            double mid = side / 2.0;
            Bitmap bmp = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(0xFFEEF1F4);   // 浅灰底色
            Canvas cv = new Canvas(bmp);

            Paint fp = new Paint();
            fp.setAntiAlias(true);
            // Stroking as well as filling adds a 0.7 px edge in the same colour, so neighbouring
            // antialiased triangles overlap slightly.
            fp.setStyle(Paint.Style.FILL_AND_STROKE);
            fp.setStrokeWidth(0.7f);

            // 平行光：按 Lambert 算亮度。
            double[][] proj = new double[tris.size()][6];
            // These arrays are indexed like tris. proj holds three screen x,y pairs, shade holds
            // the Lambert factor, and depthT holds the mean rotated z.
            float[] shade = new float[tris.size()];
            float[] depthT = new float[tris.size()];
            // 画家算法要按深度依次画。
            double lx = 0.3, ly = 0.5, lz = 0.8, ll = Math.sqrt(lx * lx + ly * ly + lz * lz);
            // Normalising the light makes its dot product with a unit normal fall between -1 and
            // 1.
            lx /= ll; ly /= ll; lz /= ll;
            float zmin = Float.MAX_VALUE;
            for (int ti = 0; ti < tris.size(); ti++) {
                float[] v = tris.get(ti).v;
                double[] a = new double[3], bb = new double[3], c = new double[3];
                rot(v[0], v[1], v[2], cx, cy, cz, a);
                rot(v[3], v[4], v[5], cx, cy, cz, bb);
                rot(v[6], v[7], v[8], cx, cy, cz, c);
                // 面法线 = (bb - a) × (c - a)
                double ux = bb[0] - a[0], uy = bb[1] - a[1], uz = bb[2] - a[2];
                double vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2];
                double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
                double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
                // A zero-area triangle has a zero normal. Using 1 here gives shade 0 instead of
                // NaN, so that triangle is drawn with ambient light only.
                if (nl == 0) nl = 1;
                // Taking the absolute value lights a face the same way whichever way its corners
                // wind.
                shade[ti] = (float) Math.abs((nx * lx + ny * ly + nz * lz) / nl);   // 双面光照
                depthT[ti] = (float) ((a[2] + bb[2] + c[2]) / 3);
                if (depthT[ti] < zmin) zmin = depthT[ti];
                // 正交投影到屏幕，屏幕 y 轴向下。
                proj[ti][0] = a[0] * scale + mid;  proj[ti][1] = mid - a[1] * scale;
                proj[ti][2] = bb[0] * scale + mid; proj[ti][3] = mid - bb[1] * scale;
                proj[ti][4] = c[0] * scale + mid;  proj[ti][5] = mid - c[1] * scale;
            }
            // 按深度从小到大排序；非负浮点的位模式与数值同序，高 32 位放深度、低 32 位放下标。
            long[] order = new long[tris.size()];
            // Subtracting zmin makes every depth 0 or more, so the float bits sort in the same
            // order as the values. For example, depths -3 and 2 become 0 and 5. The index in the
            // low half breaks ties, and smaller z is painted first so larger z covers it.
            for (int ti = 0; ti < order.length; ti++) order[ti] = ((long) Float.floatToIntBits(depthT[ti] - zmin) << 32) | ti;
            Arrays.sort(order);
            Path p = new Path();
            for (int oi = 0; oi < order.length; oi++) {
                // The mask recovers the triangle index from the low 32 bits of the sorted key.
                int ti = (int) (order[oi] & 0xFFFFFFFFL);
                // s runs from 0.32 to 1.0. For example, shade 0.5 gives 0.66.
                float s = 0.32f + shade[ti] * 0.68f;   // 保留 32% 环境光
                float[] col = tris.get(ti).col;
                // col holds PLY channels in the range 0 to 1. When col is null (every STL
                // triangle, or a PLY face with an uncoloured corner), the beige default DB CC AD
                // is used.
                int cr = col != null ? (int) (col[0] * 255) : 0xDB;
                int cg = col != null ? (int) (col[1] * 255) : 0xCC;
                int cb = col != null ? (int) (col[2] * 255) : 0xAD;
                // Each scaled channel is capped at 255 before it is packed into an opaque ARGB
                // int.
                int fill = 0xFF000000 | (Math.min(255, (int) (cr * s)) << 16)
                        | (Math.min(255, (int) (cg * s)) << 8) | Math.min(255, (int) (cb * s));
                fp.setColor(fill);
                // One Path object is reused for every triangle and reset each time.
                p.reset();
                p.moveTo((float) proj[ti][0], (float) proj[ti][1]);
                p.lineTo((float) proj[ti][2], (float) proj[ti][3]);
                p.lineTo((float) proj[ti][4], (float) proj[ti][5]);
                p.close();
                cv.drawPath(p, fp);
            }
            // 无面的 PLY 按点云画，同样按深度排序。
            if (!cloud.isEmpty()) {
                // The cloud uses the same key scheme: the depth offset from czmin in the high bits
                // and the point index in the low bits.
                long[] cidx = new long[cloud.size()];
                float[][] proj2 = new float[cloud.size()][3];
                float czmin = Float.MAX_VALUE;
                for (int pi = 0; pi < cloud.size(); pi++) {
                    float[] pp = cloud.get(pi);
                    rot(pp[0], pp[1], pp[2], cx, cy, cz, rt);
                    // Each entry holds screen x, screen y, and the rotated z used for sorting.
                    proj2[pi] = new float[]{
                            (float) (rt[0] * scale + mid),
                            (float) (mid - rt[1] * scale),
                            (float) rt[2]};
                    if (proj2[pi][2] < czmin) czmin = proj2[pi][2];
                }
                for (int pi = 0; pi < cloud.size(); pi++)
                    cidx[pi] = ((long) Float.floatToIntBits(proj2[pi][2] - czmin) << 32) | pi;
                Arrays.sort(cidx);
                Paint cp = new Paint();
                cp.setAntiAlias(true);
                cp.setStyle(Paint.Style.FILL);
                // The dot radius grows with side. For example, side 340 gives 2 px, and any side
                // below 204 keeps 1.2 px.
                float cs = Math.max(1.2f, side / 170f);
                for (int ci = 0; ci < cidx.length; ci++) {
                    int pi = (int) (cidx[ci] & 0xFFFFFFFFL);
                    float[] pp = cloud.get(pi);
                    int col;
                    // parsePly leaves -1 in slot 3 when the file has no usable colour. Otherwise,
                    // slots 3 to 5 are channels in the range 0 to 1.
                    if (pp[3] >= 0) col = 0xFF000000
                            | ((int) (pp[3] * 255) << 16)
                            | ((int) (pp[4] * 255) << 8)
                            | (int) (pp[5] * 255);
                    else col = 0xFF5B6B7A;   // 没有顶点颜色时用灰色
                    cp.setColor(col);
                    cv.drawCircle(proj2[pi][0], proj2[pi][1], cs, cp);
                }
            }
            // hdpp 的 Margin 线框画在网格之上，按 type 取色。
            Paint lp = new Paint();
            lp.setAntiAlias(true);
            lp.setStyle(Paint.Style.STROKE);
            // Example: side 240 gives a 2 px stroke, and any side below 180 keeps 1.5 px.
            lp.setStrokeWidth(Math.max(1.5f, side / 120f));
            for (int li = 0; li < lines.size(); li++) {
                String ty = types.get(li);
                // types runs parallel to lines. "coping" is drawn blue, "emergence" red, and any
                // other type, including the empty string, green.
                lp.setColor(ty.equals("coping") ? 0xFF1A5FCC : ty.equals("emergence") ? 0xFFCC3326 : 0xFF1A8C4C);
                float[] l = lines.get(li);
                p.reset();
                // The points are flat xyz triples. The first one moves the pen and the rest draw
                // segments, and the path is left open.
                for (int i = 0; i + 2 < l.length; i += 3) {
                    rot(l[i], l[i + 1], l[i + 2], cx, cy, cz, rt);
                    float px = (float) (rt[0] * scale + mid), py = (float) (mid - rt[1] * scale);
                    if (i == 0) p.moveTo(px, py); else p.lineTo(px, py);
                }
                cv.drawPath(p, lp);
            }
            // Centres are drawn last, so their dots sit on top of the mesh and the lines.
            Paint cp = new Paint();
            cp.setAntiAlias(true);
            cp.setColor(0xFF222222);
            cp.setStyle(Paint.Style.FILL);
            for (float[] c : centers) {
                rot(c[0], c[1], c[2], cx, cy, cz, rt);
                // The radius is at least 2 px. For example, side 270 gives 3 px.
                cv.drawCircle((float) (rt[0] * scale + mid), (float) (mid - rt[1] * scale), Math.max(2f, side / 90f), cp);
            }
            return bmp;
        } catch (Throwable t) {
            Log.w("Thumb3d", "cannot draw " + file.getName() + ": " + t);
            return null;
        }
    }

    /**
     * v holds three xyz corners (nine floats). col is an rgb triple in the range 0 to 1, or null
     * for the default colour.
     */
    private static final class Tri { final float[] v, col; Tri(float[] v, float[] col){this.v=v; this.col=col;} }

    /** 用一个点扩大包围盒；NaN 坐标不参与。 */
    private static void grow(double[] box, double x, double y, double z) {
        // The six tests are independent, not else-if, so a single point can set both the min and
        // the max on one axis.
        if (x < box[0]) box[0] = x;
        if (y < box[1]) box[1] = y;
        if (z < box[2]) box[2] = z;
        if (x > box[3]) box[3] = x;
        if (y > box[4]) box[4] = y;
        if (z > box[5]) box[5] = z;
    }

    /**
     * Moves the point by minus the centre, rotates it about Z by YAW, then about X by PITCH. o[0]
     * and o[1] become screen x and y, and o[2] is depth.
     */
    private static void rot(double x, double y, double z, double cx, double cy, double cz, double[] o) {
        x -= cx; y -= cy; z -= cz;
        double cy1 = Math.cos(YAW), sy1 = Math.sin(YAW);
        double x1 = cy1 * x - sy1 * y, y1 = sy1 * x + cy1 * y, z1 = z;
        double cp = Math.cos(PITCH), sp = Math.sin(PITCH);
        // The X rotation leaves x unchanged and mixes y with z.
        o[0] = x1; o[1] = cp * y1 - sp * z1; o[2] = sp * y1 + cp * z1;
    }

    private static byte[] readAll(File f) throws Exception {
        try (InputStream in = new FileInputStream(f)) {
            // The initial capacity is the file length, capped below the largest array size. The
            // MAX_BYTES check keeps it far smaller.
            ByteArrayOutputStream bo = new ByteArrayOutputStream((int) Math.min(f.length(), Integer.MAX_VALUE - 16));
            byte[] buf = new byte[65536]; int r;
            while ((r = in.read(buf)) > 0) bo.write(buf, 0, r);
            return bo.toByteArray();
        }
    }

    private static void parseStl(byte[] b, List<Tri> out) {
        // A binary STL has an 80-byte header, a uint32 count at offset 80, and 50-byte records.
        // The exact length match decides the format. For example, 2 triangles need 84 + 100 = 184
        // bytes, and an ASCII file almost never matches.
        if (b.length >= 84) {
            ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
            // The mask reads the count as unsigned.
            long count = bb.getInt(80) & 0xFFFFFFFFL;
            if (84 + count * 50 == b.length) {
                long step = Math.max(1, count / MAX_TRIANGLES);
                for (long t = 0; t < count; t += step) {
                    // The offset of 12 skips the stored normal. render recomputes normals from the
                    // corners.
                    int o = (int) (84 + t * 50 + 12);
                    float[] v = new float[9];
                    for (int i = 0; i < 9; i++) v[i] = bb.getFloat(o + i * 4);
                    out.add(new Tri(v, null));
                }
                return;
            }
        }
        // 不是二进制 STL 时按 ASCII 读 "vertex x y z"。
        Matcher m = Pattern.compile("vertex\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)").matcher(new String(b, StandardCharsets.ISO_8859_1));
        List<float[]> verts = new ArrayList<>();
        while (m.find()) verts.add(new float[]{Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2)), Float.parseFloat(m.group(3))});
        // step counts triangles, while i moves step*3 vertices, so each sampled triple stays on a
        // triangle boundary. One or two vertices left over at the end are dropped.
        int step = Math.max(1, (verts.size() / 3) / MAX_TRIANGLES);
        for (int i = 0; i + 2 < verts.size(); i += step * 3) {
            float[] a = verts.get(i), bb = verts.get(i + 1), c = verts.get(i + 2);
            float[] v = new float[]{a[0], a[1], a[2], bb[0], bb[1], bb[2], c[0], c[1], c[2]};
            out.add(new Tri(v, null));
        }
    }

    /** PLY 标量类型的字节数。 */
    private static int plySize(String ty) {
        // Returns the byte width used to move past a scalar. Any name not listed counts as 4
        // bytes.
        switch (ty) {
            case "char": case "uchar": case "uint8": case "int8": return 1;
            case "short": case "ushort": case "uint16": case "int16": return 2;
            case "double": case "float64": return 8;
            default: return 4;   // int/uint/float/float32
        }
    }

    /**
     * Reads a scalar at off in the buffer's byte order. Returning a double keeps uint32 values
     * non-negative.
     */
    private static double plyRead(ByteBuffer bb, int off, String ty) {
        switch (ty) {
            case "char": case "int8": return bb.get(off);
            case "uchar": case "uint8": return bb.get(off) & 0xFF;
            case "short": case "int16": return bb.getShort(off);
            case "ushort": case "uint16": return bb.getShort(off) & 0xFFFF;
            case "int": case "int32": return bb.getInt(off);
            case "uint": case "uint32": return bb.getInt(off) & 0xFFFFFFFFL;
            case "double": case "float64": return bb.getDouble(off);
            default: return bb.getFloat(off);
        }
    }

    /** 属性名 => 顶点数组下标；未知属性返回 -1。 */
    private static int plySlot(String name) {
        // Slots 0 to 2 are position, 3 to 5 colour, and 6 to 8 f_dc, matching the nine-float
        // vertex layout that parsePly builds.
        switch (name.toLowerCase()) {
            case "x": return 0; case "y": return 1; case "z": return 2;
            case "red": case "r": case "diffuse_red": return 3;
            case "green": case "g": case "diffuse_green": return 4;
            case "blue": case "b": case "diffuse_blue": return 5;
            case "f_dc_0": return 6; case "f_dc_1": return 7; case "f_dc_2": return 8;
            default: return -1;
        }
    }

    private static boolean isVertexList(String name) {
        return name.equals("vertex_indices") || name.equals("vertex_index");
    }

    /**
     * Reads the ASCII header into elements and their properties, then walks the body in header
     * order. Vertex properties go into nine-float slots, and face vertex lists are split into
     * triangles. Colours are then normalised, and the result is either sampled triangles or, when
     * there are no faces, a sampled point cloud.
     */
    private static void parsePly(byte[] b, List<Tri> out, List<float[]> cloud) {
        // 头部是 ASCII
        int headEnd = Math.min(b.length, 8192);
        String head = new String(b, 0, headEnd, StandardCharsets.ISO_8859_1);
        int end = head.indexOf("end_header");
        if (!head.startsWith("ply") || end < 0) return;
        // The body begins just after the newline that follows end_header.
        int bodyStart = head.indexOf('\n', end) + 1;
        String format = "ascii";
        List<String[]> elems = new ArrayList<>();   // [name, count]
        List<List<String[]>> props = new ArrayList<>();   // ["v",ty,name] / ["list",ct,ty,name]
        // props runs parallel to elems. Each property belongs to the most recent element, and a
        // property line before any element is ignored.
        for (String line : head.substring(0, end).split("\r?\n")) {
            String[] t = line.trim().split("\\s+");
            if (t[0].equals("format")) format = t[1];
            else if (t[0].equals("element")) { elems.add(new String[]{t[1], t[2]}); props.add(new ArrayList<>()); }
            else if (t[0].equals("property") && !elems.isEmpty()) {
                List<String[]> pl = props.get(props.size() - 1);
                // A list property is stored as [list, count type, item type, name]. A scalar
                // property is stored as [v, type, name].
                if (t[1].equals("list")) pl.add(new String[]{"list", t[2], t[3], t[4]});   // ct,ty,name
                else pl.add(new String[]{"v", t[1], t[2]});   // ty,name
            }
        }
        List<float[]> verts = new ArrayList<>();   // 顶点 x y z r g b dc0 dc1 dc2
        List<int[]> faces = new ArrayList<>();
        // In the ASCII format, each element instance is one text line, and its tokens are consumed
        // in property order.
        if (format.equals("ascii")) {
            String[] rows = new String(b, bodyStart, b.length - bodyStart, StandardCharsets.ISO_8859_1).split("\r?\n");
            int r = 0;
            for (int e = 0; e < elems.size(); e++) {
                int n = Integer.parseInt(elems.get(e)[1]);
                String ename = elems.get(e)[0];
                List<String[]> pl = props.get(e);
                for (int i = 0; i < n && r < rows.length; i++, r++) {
                    String[] tk = rows[r].trim().split("\\s+");
                    // Slot 3 starts at -1, which marks a vertex with no rgb value. Position and
                    // f_dc default to 0.
                    float[] v = {0, 0, 0, -1, 0, 0, 0, 0, 0};
                    int ti = 0;
                    for (String[] p : pl) {
                        // When a line runs out of tokens, its remaining properties are skipped and
                        // keep their defaults.
                        if (ti >= tk.length) break;
                        if (p[0].equals("list")) {
                            int ct = Integer.parseInt(tk[ti++]);
                            int[] ix = new int[ct];
                            for (int q = 0; q < ct; q++) ix[q] = (int) Float.parseFloat(tk[ti++]);
                            // Polygons are fanned from their first index. For example, the quad
                            // 0,1,2,3 becomes (0,1,2) and (0,2,3).
                            if (ename.equals("face") && isVertexList(p[3]))
                                for (int q = 1; q + 1 < ct; q++) faces.add(new int[]{ix[0], ix[q], ix[q + 1]});
                        } else {
                            float val = Float.parseFloat(tk[ti++]);
                            if (ename.equals("vertex")) { int sl = plySlot(p[2]); if (sl >= 0) v[sl] = val; }
                        }
                    }
                    if (ename.equals("vertex")) verts.add(v);
                }
            }
        } else {
            // Any format other than binary_little_endian is read as big-endian.
            ByteBuffer bb = ByteBuffer.wrap(b).order(format.equals("binary_little_endian")
                    ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
            // off moves past every property, including those that are not used, so each record
            // stays aligned.
            int off = bodyStart;
            for (int e = 0; e < elems.size(); e++) {
                int n = Integer.parseInt(elems.get(e)[1]);
                String ename = elems.get(e)[0];
                List<String[]> pl = props.get(e);
                for (int i = 0; i < n; i++) {
                    float[] v = {0, 0, 0, -1, 0, 0, 0, 0, 0};
                    for (String[] p : pl) {
                        if (p[0].equals("list")) {
                            int ct = (int) plyRead(bb, off, p[1]);
                            off += plySize(p[1]);
                            // Only face vertex lists keep their indices. Other lists are skipped
                            // by their byte size.
                            int[] ix = (ename.equals("face") && isVertexList(p[3])) ? new int[ct] : null;
                            for (int q = 0; q < ct; q++) { if (ix != null) ix[q] = (int) plyRead(bb, off, p[2]); off += plySize(p[2]); }
                            if (ix != null) for (int q = 1; q + 1 < ct; q++) faces.add(new int[]{ix[0], ix[q], ix[q + 1]});
                        } else {
                            if (ename.equals("vertex")) { int sl = plySlot(p[2]); if (sl >= 0) v[sl] = (float) plyRead(bb, off, p[1]); }
                            off += plySize(p[1]);
                        }
                    }
                    if (ename.equals("vertex")) verts.add(v);
                }
            }
        }
        // 顶点颜色：优先 red/green/blue（0-1 或 0-255），其次 f_dc 球谐系数
        boolean hasRgb = false, rgb255 = false, hasFdc = false;
        for (float[] v : verts) {
            // The rgb scale is chosen once for the whole file. If any channel of any vertex is
            // above 1, every vertex is divided by 255. For example, a single red value of 200
            // makes the whole file use the 0 to 255 scale.
            if (v[3] >= 0) { hasRgb = true; if (v[3] > 1 || v[4] > 1 || v[5] > 1) rgb255 = true; }
            if (v[6] != 0 || v[7] != 0 || v[8] != 0) hasFdc = true;
        }
        for (float[] v : verts) {
            // Without rgb, f_dc becomes 0.5 + 0.28209478·dc, clamped to the range 0 to 1. For
            // example, dc 0 gives 0.5 grey. With neither rgb nor f_dc, -1 marks the vertex as
            // uncoloured.
            if (hasRgb) { float s = rgb255 ? 255f : 1f; v[3] /= s; v[4] /= s; v[5] /= s; }
            else if (hasFdc) for (int k = 0; k < 3; k++) v[3 + k] = Math.max(0f, Math.min(1f, 0.5f + 0.28209478f * v[6 + k]));
            else v[3] = -1f;
        }
        // With no faces, the vertices are drawn as a cloud of roughly 60000 points. For example,
        // 150000 vertices give step 2 and 75000 points.
        if (faces.isEmpty()) {
            int step = Math.max(1, verts.size() / 60000);
            for (int i = 0; i < verts.size(); i += step) cloud.add(verts.get(i));
            return;
        }
        int step = Math.max(1, faces.size() / MAX_TRIANGLES);
        for (int fi = 0; fi < faces.size(); fi += step) {
            int[] f = faces.get(fi);
            // A face that points past the end of the vertex list is skipped.
            if (f[0] >= verts.size() || f[1] >= verts.size() || f[2] >= verts.size()) continue;
            float[] a = verts.get(f[0]), b2 = verts.get(f[1]), c = verts.get(f[2]);
            // A face takes the average of its three corner colours, but only when all three
            // corners are coloured. Otherwise render uses the default beige.
            float[] col = (a[3] >= 0 && b2[3] >= 0 && c[3] >= 0)
                    ? new float[]{(a[3] + b2[3] + c[3]) / 3, (a[4] + b2[4] + c[4]) / 3, (a[5] + b2[5] + c[5]) / 3}
                    : null;
            float[] v = {a[0], a[1], a[2], b2[0], b2[1], b2[2], c[0], c[1], c[2]};
            out.add(new Tri(v, col));
        }
    }

    /**
     * Parses the first three whitespace-separated tokens as floats and ignores any extra tokens.
     * Returns null if there are fewer than three or any of them is not a number.
     */
    private static float[] num3(String s) {
        String[] p = s.trim().split("\\s+");
        if (p.length < 3) return null;
        try { return new float[]{Float.parseFloat(p[0]), Float.parseFloat(p[1]), Float.parseFloat(p[2])}; }
        catch (NumberFormatException e) { return null; }
    }

    /**
     * Collects each Margin element's P points as one polyline, together with its type attribute.
     * It also collects the first Center of each Tooth element.
     */
    private static void parseHdpp(byte[] b, List<float[]> lines, List<String> types, List<float[]> centers) {
        String s = new String(b, StandardCharsets.UTF_8);
        // DOTALL lets a body span several lines. The lazy match ends at the first closing tag, so
        // consecutive margins stay separate.
        Matcher mm = Pattern.compile("<Margin\\b([^>]*)>(.*?)</Margin>", Pattern.DOTALL).matcher(s);
        while (mm.find()) {
            Matcher pm = Pattern.compile("<P>([^<]*)</P>").matcher(mm.group(2));
            List<Float> seq = new ArrayList<>();
            while (pm.find()) {
                float[] q = num3(pm.group(1));
                if (q != null) { seq.add(q[0]); seq.add(q[1]); seq.add(q[2]); }
            }
            // Fewer than six floats means fewer than two points, which cannot form a line.
            if (seq.size() < 6) continue;
            float[] pts = new float[seq.size()];
            for (int i = 0; i < pts.length; i++) pts[i] = seq.get(i);
            String ty = "";
            Matcher tm = Pattern.compile("type=\"([^\"]*)\"").matcher(mm.group(1));
            if (tm.find()) ty = tm.group(1);
            lines.add(pts); types.add(ty);
        }
        Matcher tm = Pattern.compile("<Tooth\\b[^>]*>(.*?)</Tooth>", Pattern.DOTALL).matcher(s);
        while (tm.find()) {
            // Margin blocks are removed before searching for Center, so a Center inside a margin
            // is not taken. Only the first Center of each tooth is used.
            String body = tm.group(1).replaceAll("(?s)<Margin\\b.*?</Margin>", "");
            Matcher cm = Pattern.compile("<Center>([^<]*)</Center>").matcher(body);
            if (cm.find()) {
                float[] q = num3(cm.group(1));
                if (q != null) centers.add(q);
            }
        }
    }
}
