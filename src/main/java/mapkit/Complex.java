/*
 * Mutable complex number that works in place: methods update this instance, write into another
 * Complex, or read and write one slot of a ComplexArray. This lets callers reuse one instance
 * across many element operations without allocating.
 */
package mapkit;

final class Complex {
  double re, im;

  Complex() {
  }

  final void add(Complex other) {
    re += other.re;
    im += other.im;
  }

  final void addFrom(ComplexArray h, int index) {
    re += h.getReal(index);
    im += h.getImag(index);
  }

  final void storeTo(ComplexArray h, int index) {
    h.setReal(index, re);
    h.setImag(index, im);
  }

  /**
   * Replaces this with this times the conjugate of other; e.g. (1+2i) and (3+4i) give 11+2i.
   */
  final void mulConjBy(Complex other) {
    double a_re = re;

    re     =  a_re * other.re + im * other.im;
    im     = -a_re * other.im + im * other.re;
  }
  
  final void loadFrom(ComplexArray h, int i) {
    re = h.getReal(i);
    im = h.getImag(i);
  }
  
  /**
   * Writes the square into c and leaves this unchanged.
   */
  final void squareInto(Complex c) {
    c.re = re * re + -im * im;
    c.im = 2 * re * im;
  }

  final void subtract(Complex other) {
    re -= other.re;
    im -= other.im;
  }

  final void subtractFrom(ComplexArray h, int index) {
    re -= h.getReal(index);
    im -= h.getImag(index);
  }

  final void differenceTo(Complex other, ComplexArray h, int index) {
    h.setReal(index, re - other.re);
    h.setImag(index, im - other.im);
  }
}
