/*
 * Holds a voice and a facsimile number as unchecked strings; reset returns both to null, the state
 * a new instance starts in.
 */
package oracle.sdovis.util.wfs110;

public class Phone 
{
    private String voice = null;
    private String facsimile = null;
    
    public Phone()
    {
    }
    
    public void reset()
    {
        voice = null;
        facsimile = null;
    }
    
    public String getVoice()
    {
        return voice;
    }
    
    public void setVoice(String voice)
    {
        this.voice = voice;
    }
    
    public String getFacSimile()
    {
        return facsimile;
    }
    
    public void setFacSimile (String facsimile)
    {
        this.facsimile = facsimile;
    }    
}
