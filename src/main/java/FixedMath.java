/**
 * Fixed-point arithmetic on int values with 10 fractional bits, the format MapObject uses for
 * positions (pixel << 10).
 */
public final class FixedMath {

    private static final int SHIFT = 10;

    private FixedMath() {
    }

    public static int toFixed(int n) {
        return n << SHIFT;
    }

    public static int add(int a, int b) {
        return a + b;
    }

    public static int sub(int a, int b) {
        return a - b;
    }

    public static int mul(int a, int b) {
        // The long product keeps bits before the shift, e.g. 1.5 * 2.0: 1536 * 2048 >> 10 = 3072.
        return (int) ((long) a * b >> SHIFT);
    }

    public static int div(int a, int b) {
        // Shifted in long before dividing; a b of 0 throws ArithmeticException.
        return (int) (((long) a << SHIFT) / b);
    }

    /** Square root of a fixed-point value; 0 for a value of 0 or less. */
    public static int sqrt(int a) {
        if (a <= 0) {
            return 0;
        }
        // 10 more fractional bits make the integer root fixed point, e.g. 4.0 (4096) becomes
        // 4194304, whose root is 2048 = 2.0.
        long n = (long) a << SHIFT;
        long root = 0;
        // n stays under 2^41, so 2^40 is the largest power of four that can be needed.
        long bit = 1L << 40;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return (int) root;
    }
}
