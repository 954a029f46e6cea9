/*
 * Adds no members, so all its behavior comes from SeriesBase.
 */
package mapkit;

final class ComplexSeries extends SeriesBase {

  public ComplexSeries() {
  }
}
