package unnamed;

/**
 * Stand-in for the platform's share sheet: logs what it would share.
 */
public class ShareSheet
{
   public void share( String text )
   {
      Engine.log( "SHARE", text );
   }
}
