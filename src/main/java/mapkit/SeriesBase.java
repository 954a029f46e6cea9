package mapkit;

/**
 * {@link ComplexSeries} 的基类，不声明任何成员。
 */
abstract class SeriesBase {
}
