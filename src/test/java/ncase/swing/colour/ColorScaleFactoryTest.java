/*
 * Checks that each defined scale index gives a ColorScale subclass rather than the base class,
 * with a monochrome flag matching the factory's isMono.
 */
package ncase.swing.colour;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ColorScaleFactoryTest {
    @Test
    void everyNamedScaleLoadsItsOwnClass() {
        for (int i = 0; i < ColorScaleFactory.getNumberOfDefinedScales(); i++) {
            ColorScale s = ColorScaleFactory.getScale(i);
            assertNotSame(ColorScale.class, s.getClass(), ColorScaleFactory.getName(i));
            assertEquals(ColorScaleFactory.isMono(i), s.isMonochrome(), ColorScaleFactory.getName(i));
        }
    }
}
