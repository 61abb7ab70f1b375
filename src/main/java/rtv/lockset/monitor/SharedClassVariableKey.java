/*
 * Keys a static field by owning class signature and field name; the signature's hash serves as
 * owner hash, so equal signatures and names give equal keys.
 */
package rtv.lockset.monitor;

public class SharedClassVariableKey extends SharedFieldKey {
	public SharedClassVariableKey(String ownerClassSignature, String aFieldName) {
		super();
		this.fieldOwnerHashCode = ownerClassSignature.hashCode();
		this.fieldOwnerSignature = ownerClassSignature;
		this.fieldName = aFieldName;
	}

	@Override
	public boolean isStatic() {
		return true;
	}
	
	@Override
	public String toString() {
		return "Static Field '" + fieldName + ";' declared in class <" + fieldOwnerSignature + ">";
	}
}
