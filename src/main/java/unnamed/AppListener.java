package unnamed;

/**
 * Receives the platform's notices for the app. The desktop engine keeps it and sends none.
 */
public class AppListener
{
}
