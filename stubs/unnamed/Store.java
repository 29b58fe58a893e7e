package unnamed;

/**
 * Stand-in for the app store: billing answers unpaid, and the store page logs one line. Nothing
 * but a test's own call sets paid.
 */
public class Store
{
   public boolean paid = false;

   public void purchase()
   {
      Engine.log( "STORE", "purchase refused: unpaid" );
   }

   public void showPage()
   {
      Engine.log( "STORE", "more games page" );
   }
}
