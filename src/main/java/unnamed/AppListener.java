package unnamed;

/**
 * Receives the platform's notices for the app. The desktop engine sends none.
 */
public class AppListener
{
}
