/*
 * Hands out bullets from a lazily created 1000-slot static array, constructing each slot's Bullet
 * once and calling init when the slot already holds one; every call advances poolIndex by one.
 */
package unnamed;

public final class ProjectilePool {
    static Bullet[] pool;
    static int poolIndex;

    public static Bullet obtain(Tower tower, Soldier soldier, int damage) {
        if(pool == null) {
            pool = new Bullet[1000];
        }

        if(pool[poolIndex] == null) {
            pool[poolIndex] = new Bullet(tower, soldier, damage);
        } else {
            pool[poolIndex].init(tower, soldier, damage);
        }

        poolIndex++;
        return pool[poolIndex-1];
    }
}
