/*
 * Tracks the state of each session id in one static table shared by all callers. add sets START,
 * and PosExchange moves an id to WAIT and END. IsUsing reports any entry and isEnd reports END.
 */
package ru.galtatra.connector.core;

import java.util.Hashtable;

public class Sessions {
    private static final Sessions ourInstance = new Sessions();
    /**
     * No method here removes an entry; each put overwrites the previous state.
     */
    private static Hashtable<String, State> map = new Hashtable<>();

    public static Sessions getInstance() {
        return ourInstance;
    }

    private Sessions() {
    }

    public static boolean IsUsing(String id){
        State state = map.get(id);
        if(state == null) return false;
        return true;
    }

    public static void add(String id){
        map.put(id, State.START);
    }

    public static void setWait(String id){
        map.put(id, State.WAIT);
    }

    public static void setEnd(String id){
        map.put(id, State.END);
    }

    public static boolean isEnd(String id){
        State state = map.get(id);
        if(state == null) return false;
        else if(state == State.END){
            return true;
        }
        return false;
    }
    public enum State{
        START, WAIT, END;
    }
}
