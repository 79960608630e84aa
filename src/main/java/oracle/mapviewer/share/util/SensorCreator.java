/*
 * Creates Oracle DMS sensors (phase events, events and states), each placed under a named noun
 * that getNoun builds as a child of the shared static Base noun. Every create method first
 * resolves the noun from the enum value and name, then calls the matching DMS factory. Phase and
 * state sensors also get deriveMetric(511); plain events do not.
 */
package oracle.mapviewer.share.util;

import oracle.dms.instrument.Event;
import oracle.dms.instrument.Noun;
import oracle.dms.instrument.PhaseEvent;
import oracle.dms.instrument.State;

public class SensorCreator
{
    public enum NounsEnum {TILE, MAPDATASERVER, MAPMAKER, THEMEPRODUCER,
                           FOISERVER, TEST}

    /**
     * Parent of every noun getNoun creates; built once when the class is initialized.
     */
    public static Noun Base = Noun.create("/sensorBase");

    public static PhaseEvent createPhaseEvent(NounsEnum type, String nounName,
                                              String sensorName, 
                                              String sensorDescription) {
        Noun rootNoun = getNoun(type, nounName); 
        PhaseEvent newSensor = PhaseEvent.create(rootNoun, sensorName, sensorDescription);
        // Uses the same argument as createState, so both sensor kinds derive their metrics the
        // same way.
        newSensor.deriveMetric(511);
        return newSensor;
    }
    
    public static Event createEvent(NounsEnum type, String nounName,
                                    String sensorName, 
                                    String sensorDescription) {
        Noun rootNoun = getNoun(type, nounName); 
        // Unlike the other two factories, this one makes no deriveMetric call.
        return Event.create(rootNoun, sensorName, sensorDescription);
    }
    
    public static State createState(NounsEnum type, String nounName,
                                              String sensorName, 
                                              byte valueType, String units,
                                              String sensorDescription) {
        Noun rootNoun = getNoun(type, nounName); 
        State newSensor = State.create(rootNoun, sensorName, valueType, units,
                                       sensorDescription);
        newSensor.deriveMetric(511);
        return newSensor;
    }
    
    /**
     * Maps each enum value to its own noun type string. All six values are matched explicitly, so
     * the MAPS_Default branch is reached only when type is null.
     */
    private static Noun getNoun(NounsEnum type, String name){
        if (type == NounsEnum.TILE) 
            return Noun.create(Base, name, "MAPS_TileServer");
        if (type == NounsEnum.MAPDATASERVER)
            return Noun.create(Base, name, "MAPS_MapDataServer");
        if (type == NounsEnum.MAPMAKER)
            return Noun.create(Base, name, "MAPS_MapMaker");
        if (type == NounsEnum.THEMEPRODUCER)
            return Noun.create(Base, name, "MAPS_ThemeProducer"); 
        if (type == NounsEnum.FOISERVER)
            return Noun.create(Base, name, "MAPS_FOIServer");
        if (type == NounsEnum.TEST)
            return Noun.create(Base, name, "MAPS_TEST");
        else
            return Noun.create(Base, name, "MAPS_Default"); 
    }
}
