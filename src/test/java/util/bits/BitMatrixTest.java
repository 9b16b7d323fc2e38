package util.bits;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BitMatrixTest {

    @Test
    public void cellsAreAddressedColumnFirstAndPrintedRowByRow() {
        BitMatrix m = new BitMatrix(3, 2);
        m.setFlag(2, 0, true);
        m.setValue(0, 1, 1);
        m.setValue(1, 1, 7);
        assertEquals(1, m.get(2, 0));
        assertEquals(0, m.get(0, 0));
        assertEquals(" 0 0 1\n 1   0\n", m.toString());
    }
}
