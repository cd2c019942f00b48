/*
 * Pairs each display mode with a numeric id and a Printinterface built once when the enum loads.
 */
package fr.sollelio.empdtade.affichage;

import fr.sollelio.empdtade.affichage.type.base;
import fr.sollelio.empdtade.affichage.type.week_base;

public enum  Affichage {
    BASE_JOURNALIER(0,new base()),
    BASE_SEMAINE(1,new week_base());
    public int id;
    public Printinterface inter;

    Affichage(int i, Printinterface printinterface){
        id = i;
        inter = printinterface;
    }
    /**
     * Ids 0 and 1 get a new instance on every call; any other id falls back to the shared one.
     */
    public Printinterface getnew(){
        switch (id){
            case 0:
                return new base();
            case 1:
                return new week_base();
        }
        return inter;
    }
}
