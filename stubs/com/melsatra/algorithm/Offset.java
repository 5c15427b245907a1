// Stand-in for the native lens-offset conversion of the algorithm library. Its formula is not in
// this project: this plain version only moves the lens centres for the window crop a format names.
package com.melsatra.algorithm;

public class Offset {

    /**
     * The sensor rows before and after the window crop of each old original format (the heights
     * ARObject reads from window_crop_info).
     */
    private static int[] cropRows(int format) {
        switch (format) {
            case 8: return new int[]{1520, 1504};
            case 9: return new int[]{1504, 1520};
            case 10: return new int[]{3040, 2880};
            default: return null;
        }
    }

    /**
     * The offset is "count_[r_x_y_yaw_pitch_roll]*count_width_height[_version]". Each lens centre
     * y moves up by half the rows the crop removes, scaled to the offset's own height. An unknown
     * format or a malformed offset comes back unchanged.
     */
    public static String convertOffset(int format, String offset) {
        int[] rows = cropRows(format);
        if (rows == null || offset == null) {
            return offset;
        }
        String[] fields = offset.split("_");
        try {
            int count = Integer.parseInt(fields[0].trim());
            if (fields.length < count * 6 + 3) {
                return offset;
            }
            double height = Double.parseDouble(fields[count * 6 + 2]);
            double shift = (rows[0] - rows[1]) / 2.0 * height / rows[0];
            for (int i = 0; i < count; i++) {
                int y = 1 + i * 6 + 2;
                fields[y] = String.valueOf(Double.parseDouble(fields[y]) - shift);
            }
        } catch (NumberFormatException e) {
            return offset;
        }
        return String.join("_", fields);
    }

    /**
     * The 120 fps lens geometry of the ONE is not known here, so the offset comes back as given.
     */
    public static String normal2One120fps(String offset) {
        return offset;
    }
}
