/*
 * Contract each display mode implements: initialise with the MainActivity, choose or step calendar
 * dates, refresh, report orientation, and tear down.
 */
package fr.sollelio.empdtade.affichage;

import fr.sollelio.empdtade.MainActivity;

public interface Printinterface {
    void update();
    void intit(MainActivity m);
    void setDay(int year,int month,int dayOfMonth);
    void setToday();
    void nextCalendarDate();
    void previousCalendarDate();
    void destroy();
    boolean isHorizontal();
    boolean isVertical();
    boolean isHorizontalAndVertical();
}
