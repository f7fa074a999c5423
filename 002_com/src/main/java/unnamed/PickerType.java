/*
 * One picker kind, DATE, as the enum's only constant.
 */
package unnamed;

public enum PickerType {
    DATE
}
