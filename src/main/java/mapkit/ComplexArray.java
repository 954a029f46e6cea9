/*
 * Holds complex numbers interleaved in one double array, with the real part at the even position
 * and the imaginary part at the odd one. The array can also be a window that starts at an offset
 * into another array's storage. The bulk methods loop over this array's length and pair each
 * element with the element of the other array at the same index, read from that array's own
 * offset, so the other array must hold at least as many elements.
 */
package mapkit;

final class ComplexArray {
  /**
   * Shared with every view made over this array, so writes through a view show up here.
   */
  final double[] data;
  final int length;
  /**
   * Counted in doubles, not elements.
   */
  private final int offset;

  final int realIndex(int i) {
    return (i << 1) + offset;
  }

  final int imagIndex(int i) {
    return (i << 1) + offset + 1;
  }

  ComplexArray(int length) {
    this.data = new double[length << 1];
    this.length = length;
    this.offset = 0;
  }

  // View over elements [start, end) of another array, sharing its storage.
  ComplexArray(ComplexArray other, int start, int end) {
    this.length = end - start;
    this.data = other.data;
    // Doubled because each element takes two doubles; e.g. start 3 makes element 0 read data[6]
    // and data[7].
    this.offset = start << 1;
  }

  final void setReal(int i, double val) {
    data[realIndex(i)] = val;
  }

  final void setImag(int i, double val) {
    data[imagIndex(i)] = val;
  }

  final void addAt(int index, Complex c) {
    data[realIndex(index)] += c.re;
    data[imagIndex(index)] += c.im;
  }

  final void squareEach() {
    // End bound in doubles: offset plus two per element.
    int limit = offset + (length << 1);

    for (int i = offset; i < limit; i += 2) {
      double real = data[i + 0];
      double imag = data[i + 1];
      data[i + 0] = real * real + -imag * imag;
      data[i + 1] = 2 * real * imag;
    }
  }

  final void mulConjAll(ComplexArray other) {
    int j = other.offset;
    double[] b = other.data;
    int limit = offset + (length << 1);

    for (int i = offset; i < limit; i += 2) {
      double real_a = data[i + 0];
      double imag_a = data[i + 1];
      double real_b = b[j + 0];
      double imag_b = b[j + 1];

      data[i + 0] = real_a * real_b + imag_a * imag_b;
      data[i + 1] = -real_a * imag_b + imag_a * real_b;

      j += 2;
    }
  }

  /**
   * Uses only this element's real part as a factor and drops its imaginary part; e.g. 2+5i with
   * 3+4i gives 6+8i.
   */
  final void scaleAll(ComplexArray other) {
    int j = other.offset;
    double[] b = other.data;
    int limit = this.offset + (length << 1);

    for (int i = this.offset; i < limit; i += 2) {
      double a = data[i + 0];
      data[i + 0] = a * b[j + 0];
      data[i + 1] = a * b[j + 1];
      j += 2;
    }
  }

  final void getAt(int i, Complex c) {
    c.re = data[realIndex(i)];
    c.im = data[imagIndex(i)];
  }

  final double getReal(int i) {
    return data[(i << 1) + offset];
  }

  final double getImag(int i) {
    return data[imagIndex(i)];
  }

  final void mulAt(int index, Complex c) {
    int i_real = realIndex(index);
    int i_imag = imagIndex(index);

    double a = data[i_real];
    double b = data[i_imag];

    data[i_real] = a * c.re + -b * c.im;
    data[i_imag] = a * c.im + b * c.re;
  }

  /**
   * Stores the element times complex times i; e.g. element 1 with complex 1 gives i.
   */
  final void mulNegAt(int index, Complex complex) {
    int i_real = realIndex(index);
    int i_imag = imagIndex(index);

    double a = data[i_real];
    double b = data[i_imag];

    data[i_real] = -a * complex.im + -b * complex.re;
    data[i_imag] = a * complex.re + -b * complex.im;
  }

  final void mulConjAt(int index, Complex other) {
    int i_real = realIndex(index);
    int i_imag = imagIndex(index);

    double a = data[i_real];
    double b = data[i_imag];

    data[i_real] = a * other.re + b * other.im;
    data[i_imag] = -a * other.im + b * other.re;
  }

  /**
   * Stores the element times the conjugate of other times -i; e.g. element 1 with other 1 gives
   * -i.
   */
  final void mulConjNegAt(int index, Complex other) {
    int i_real = realIndex(index);
    int i_imag = imagIndex(index);

    double a = data[i_real];
    double b = data[i_imag];

    data[i_real] = -a * other.im + b * other.re;
    data[i_imag] = -a * other.re + -b * other.im;
  }

  /**
   * Writes the product into c and leaves the array unchanged.
   */
  final void mulTo(int i, Complex b, Complex c) {
    double a_real = data[realIndex(i)];
    double a_imag = data[imagIndex(i)];

    c.re = a_real * b.re + -a_imag * b.im;
    c.im = a_real * b.im + a_imag * b.re;
  }

  final void setAt(int index, double real, double imag) {
    int real_index = realIndex(index);
    data[real_index] = real;
    // The imaginary part sits right after the real part, so real_index + 1 equals
    // imagIndex(index).
    data[real_index + 1] = imag;
  }

  /**
   * Ordinary complex multiplication of each element by the matching element of other.
   */
  final void mulAll(ComplexArray other) {
    int i_b = other.offset;
    double[] b = other.data;
    int limit = this.offset + (length << 1);

    for (int i = this.offset; i < limit; i += 2) {
      double a = data[i + 0];
      double b0 = data[i + 1];

      double d = b[i_b + 0];
      double e = b[i_b + 1];

      data[i + 0] = a * d + -b0 * e;
      data[i + 1] = a * e + b0 * d;
      i_b += 2;
    }
  }
}
