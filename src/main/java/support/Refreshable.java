package support;

/**
 * Something that re-applies its shown state, such as after a locale change.
 */
public interface Refreshable {
    void refresh();
}
