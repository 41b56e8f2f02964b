/*
 * Simulation thread that starts itself when constructed and runs until running is cleared. Each
 * tick first sleeps frameDelay ms. It skips the tick while paused, while the map scrolls, or while
 * no GameManager exists. Otherwise each tower picks a target and runs, then each bullet runs, and
 * finally entities marked for removal leave their lists. Removed bullets are also retired from the
 * shared ProjectilePool. The paused and running flags are set from other threads, for example by
 * GameManager.pause and release.
 */
package unnamed;

/**
 * Thread started by its own constructor. Every 100 ms it updates towers and bullets, then removes
 * entities marked for removal.
 */
public final class GameLoop implements Runnable
{
	/**
	 * Counts completed ticks. It is not read in this class.
	 */
	private int frameCount;
	public boolean paused;
	public boolean running = true;
	private static int frameDelay = 100;
	
	public GameLoop()
	{
		Thread thread = new Thread(this);
		thread.start();
	}

	public final void run()
	{
		while (running)
		{
			try
			{
				// Sleeping first means a skipped tick still waits the full delay, and a cleared
				// running flag takes effect after the current sleep.
				Thread.sleep(frameDelay);

				if (paused || TileMap.scrolling)
				{
					continue;
				}

				if (GameManager.instance == null)
				{
					continue;
				}

				EntityList entities = GameManager.instance.towers;

				for (int i = 0; i < entities.count; i++)
				{
					Tower tower = (Tower) entities.get(i);

					// A strategy other than 0, 1 or 2 keeps whatever target the tower already has,
					// and the tower still runs.
					if (tower.targetStrategy == 0x00)
					{
						// 最近
						tower.acquireNearestTarget();
					}
					else if (tower.targetStrategy == 0x01)
					{
						// 最强
						tower.acquireStrongestTarget();
					}
					else if (tower.targetStrategy == 0x02)
					{
						tower.acquireWeakestTarget();
					}

					tower.run();
				}

				EntityList projectiles = GameManager.instance.projectiles;

				for (int k = 0; k < projectiles.count; k++)
				{
					Bullet bullet = (Bullet) projectiles.get(k);

					bullet.run();
				}

				projectiles = GameManager.instance.projectiles;

				for (int l = 0; l < projectiles.count; l++)
				{
					Sprite next = projectiles.get(l);

					if (next.markedForRemoval)
					{
						Bullet deadBullet = (Bullet) next;

						// Active pooled bullets fill slots 0 to poolIndex - 1. Swapping the dead
						// one into the last active slot and decrementing keeps that block
						// contiguous. For example, with poolIndex 3 and the dead bullet in slot 0,
						// it swaps with slot 2 and poolIndex becomes 2.
						for (int j = 0; j < ProjectilePool.poolIndex; j++)
						{
							if (deadBullet == ProjectilePool.pool[j])
							{
								// move the bullet behind the last active pool slot
								Bullet pooled = ProjectilePool.pool[j];

								ProjectilePool.pool[j] = ProjectilePool.pool[ProjectilePool.poolIndex - 1];
								ProjectilePool.pool[ProjectilePool.poolIndex - 1] = pooled;

								ProjectilePool.poolIndex--;

								pooled.target = null;
								pooled.tower = null;

								break;
							}
						}

						projectiles.remove(next);
						// Decrementing l makes the next iteration look at the same index again
						// after the removal.
						l--;
					}
				}

				entities = GameManager.instance.towers;

				for (int l = 0; l < entities.count; l++)
				{
					Sprite next = entities.get(l);

					if (next.markedForRemoval)
					{
						entities.remove(next);
						l--;
					}
				}

				frameCount++;

			}
			catch (Exception e)
			{
				// A failed tick is only logged, and the loop goes on.
				e.printStackTrace();
			}
		}
	}
}
