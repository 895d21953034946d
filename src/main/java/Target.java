/*
 * Forms a graph of waypoints: readConfig loads a node's position, the indices of its neighbours in
 * the static targets array, and optional scoring weights. chooseTarget places a region on this
 * node, scores each neighbour by how closely its direction matches the direction to a nearby
 * player plus a random term, and starts the region toward the best one at its maxSpeed.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public final class Target {
	public static Target[] targets;
	
	public Region player;
	/**
	 * The direction match (0 to 100) is multiplied by visibleWeight and the random value (0 to 99)
	 * by randomWeight.
	 */
	public int visibleWeight = 90, randomWeight = 10;
	public int posX, posY;
	
	/** naposledy zvoleny cil */
	private Target currentTarget;
	
	/** seznam sousednich cilu */
	private short[] targetList;
	
	public final void readConfig(DataInputStream stream) throws IOException {
		posX = stream.readShort();
		posY = stream.readShort();
		
		final short count = stream.readShort();
		targetList = new short[count];
		for (short i = 0; i < count; i++) {
			targetList[i] = stream.readShort();
		}
		
		short parCount = stream.readShort();
		while (--parCount >= 0) { 
			switch (stream.readByte()) {
			
				case 0: {
					visibleWeight = stream.readByte();
					break;
				}
				
				case 1: {
					randomWeight = stream.readByte();
					break;
				}
			}
		}
				
		
	}
	
	private static final Random random = new Random(System.currentTimeMillis());
	
	/** najde cil s nejvetsim skore; kombinuje smer k hraci a nahodu */
	public final Target chooseTarget(Region reg, Target current) {
		reg.posX = posX;
		reg.posY = posY;
		
		Target bestTarget = null;
		int bestScore = -1, bestDir = 0;
		
		boolean visiblePlayer = false;
		if (player != null) {
			visiblePlayer = reg instanceof Enemy && ((Enemy) reg).isNear(player.posX, player.posY);
		}
		
		int playerDir = 0;
		// smer k hraci (porovnava se se smerem k cili)
		if (visiblePlayer) {
			playerDir = Region.directionOf(player.posX - posX, player.posY - posY);
		}
		
		for (int i = targetList.length - 1; i >= 0; i--) {
			Target t;
			
			int deltaDir = 0;
			// targetList holds indices into targets, which must be filled first.
			int dir = Region.directionOf((t = targets[targetList[i]]).posX - posX, t.posY - posY);
			if (visiblePlayer) {
				// rozdil smeru, max 4 kroky
				deltaDir = Math.abs(playerDir - dir);
				if (deltaDir > 4) {
					deltaDir = 8 - deltaDir;
				}
				
				// Difference taken around the 8 directions: player 7 and target 1 give 6, then 2,
				// so 50 before weighting.
				deltaDir = (100 - 100 * deltaDir / 4); // normova do 0-100
				deltaDir *= visibleWeight;
			}

			// predchozi cile maji polovicni nahodnou slozku
			int score;
			// The target chosen last and the one passed in get half the random part, making a
			// return less likely.
			if (t == currentTarget || t == current) {
				score = deltaDir + randomWeight * Math.abs(random.nextInt() % 100) / 2;
			} else {
				score = deltaDir + randomWeight * Math.abs(random.nextInt() % 100);
			}
			
			// Scores are never negative and bestScore starts at -1, so any neighbour list yields a
			// target.
			if (score > bestScore) {
				bestTarget = t;
				bestScore = score;
				bestDir = dir;
			}
		}
		
		currentTarget = bestTarget;
		reg.setVelocityFromDir(bestDir, 0, reg.maxSpeed);
		
		if (reg instanceof Enemy) {
			((Enemy) reg).computeDistance(bestTarget, bestDir, reg.maxSpeed);
		}
		
		return bestTarget;

	}
	
}
