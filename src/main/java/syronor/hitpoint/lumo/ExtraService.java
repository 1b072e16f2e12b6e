/*
 * Reports whether the extra-content service can be offered; isReady always returns false.
 */
package syronor.hitpoint.lumo;

/**
 * Plain stand-in for the outside extra-content (offer/ad) service linked from the mission screen:
 * it is never ready, so its button is not shown.
 */
public final class ExtraService {
    public boolean isReady() {
        return false;
    }
}
