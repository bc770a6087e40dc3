package servlet;

/**
 * A page of the web file manager under its name.
 */
public class ServletMapping {
    public final String name;
    public final Class<?> servlet;

    public ServletMapping(String name, Class<?> servlet) {
        this.name = name;
        this.servlet = servlet;
    }
}
