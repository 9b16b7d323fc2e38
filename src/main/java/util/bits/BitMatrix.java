package util.bits;

/**
 * A 2D matrix of byte cells. In function arguments below, x is the column position,
 * and y is the row position. The ordering is always x, y.
 */
public final class BitMatrix {

    public final byte[][] cells;

    public final int width;
    public final int height;

    /**
     * Creates an empty {@code BitMatrix} of the given size.
     *
     * @param width matrix width
     * @param height matrix height
     */
    public BitMatrix(int width, int height) {
        cells = new byte[height][width];
        this.width = width;
        this.height = height;
    }

    /**
     * <p>Gets the value of the requested cell.</p>
     *
     * @param x The horizontal component (i.e. which column)
     * @param y The vertical component (i.e. which row)
     * @return value of given cell in matrix
     */
    public byte get(int x, int y) {
        return cells[y][x];
    }

    /**
     * <p>Sets the given cell to {@code value}.</p>
     *
     * @param x The horizontal component (i.e. which column)
     * @param y The vertical component (i.e. which row)
     * @param value new value
     */
    public void setValue(int x, int y, int value) {
        cells[y][x] = (byte) value;
    }

    /**
     * <p>Sets the given cell to 1 or 0.</p>
     *
     * @param x The horizontal component (i.e. which column)
     * @param y The vertical component (i.e. which row)
     * @param flag true stores 1, false stores 0
     */
    public void setFlag(int x, int y, boolean flag) {
        cells[y][x] = (byte) (flag ? 1 : 0);
    }

    /**
     * A string representation of the matrix, one row per line.
     *
     * @return string representation of the matrix
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(width * 2 * height + 2);
        for (int i = 0; i < height; i++) {
            byte[] cells = this.cells[i];
            for (int j = 0; j < width; j++) {
                switch (cells[j]) {
                    case 0 : result.append(" 0"); break;
                    case 1 : result.append(" 1"); break;
                    default: result.append("  "); break;
                }
            }
            result.append('\n');
        }
        return result.toString();
    }
}
