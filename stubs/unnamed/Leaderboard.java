package unnamed;

import java.util.HashMap;

/**
 * Stand-in for the online leaderboard service: keeps the best score per leaderboard id for this
 * run, and showing a leaderboard logs it.
 */
public class Leaderboard
{
   public HashMap< String, Long > bestScores = new HashMap< String, Long >();

   public void submit( String id, long score )
   {
      bestScores.merge( id, score, Math::max );
   }

   public long best( String id )
   {
      return bestScores.getOrDefault( id, 0L );
   }

   public void show( String id )
   {
      Engine.log( "LEADERBOARD", id + ": " + best( id ) );
   }
}
