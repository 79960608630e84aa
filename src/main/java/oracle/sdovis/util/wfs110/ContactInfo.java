/*
 * Holds one Phone and one Address, both built by the constructor; reset clears each in place, and
 * the getters hand back those same objects.
 */
package oracle.sdovis.util.wfs110;

public class ContactInfo {
    private Phone   phone;
    private Address address;

    public ContactInfo () {
        phone   = new Phone();
        address = new Address();
    }

    public void reset () {
        phone.reset();
        address.reset();
    }

    public Phone getPhone () { return phone; }
    public Address getAddress () { return address; }
}
