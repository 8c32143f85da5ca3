package activesync.contacts;

public class PostalAddress {

	public int type;
	public int id;
	public int matchedId;
	public String street;
	public String city;
	public String state;
	public String region;
	public String district;
	public String postalCode;
	public String country;
	public String poBox;
	public String fullAddress;
	public String extendedAddress;
	public String label;
	// the language of the address, set by member registration
	public String language;

	public PostalAddress() {
		type = 0;
		street = "";
		city = "";
		state = "";
		region = "";
		district = "";
		postalCode = "";
		country = "";
		poBox = "";
		fullAddress = "";
	}

	public PostalAddress copy() {
		PostalAddress a = new PostalAddress();
		a.type = type;
		a.id = id;
		a.matchedId = matchedId;
		a.street = street;
		a.city = city;
		a.state = state;
		a.region = region;
		a.district = district;
		a.postalCode = postalCode;
		a.country = country;
		a.poBox = poBox;
		a.fullAddress = fullAddress;
		a.extendedAddress = extendedAddress;
		a.label = label;
		return a;
	}
}
