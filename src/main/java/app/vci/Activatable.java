package app.vci;

/**
 * A link that can be made the active one (Channel).
 */
public interface Activatable {

    void activate();
}
