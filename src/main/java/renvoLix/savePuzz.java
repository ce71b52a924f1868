/*
 * Save capability: the launcher adds a Save item that calls fullSave when implemented.
 */
package renvoLix;

public interface savePuzz {

public void fullSave();

}
