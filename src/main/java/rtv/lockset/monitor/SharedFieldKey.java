package rtv.lockset.monitor;

public abstract class SharedFieldKey {
	int fieldOwnerHashCode;
	String fieldOwnerSignature;
	String fieldName;

	/**
	 * The hash is the owner hash plus the name hash. equals compares the owner hash too, so keys
	 * of different owner instances stay apart.
	 */
	public int hashCode() {
		int hashCode = 0;
		hashCode += fieldOwnerHashCode;
		hashCode += fieldName.hashCode();
		return hashCode;
	}

	public boolean equals(Object anotherObject) {
		if (anotherObject != null) {
			if (anotherObject == this)
				return true;
			// Keys of different subclasses are never equal, even when owner and field name match.
			if (anotherObject.getClass() == this.getClass()) {
				SharedFieldKey anotherSharedVariableKey = (SharedFieldKey)anotherObject;
				
				// check owner and signature of field owner
				if (this.fieldOwnerHashCode == anotherSharedVariableKey.fieldOwnerHashCode
						&& this.fieldOwnerSignature.equals(anotherSharedVariableKey.fieldOwnerSignature)) {
					return this.fieldName.equals(anotherSharedVariableKey.fieldName);
				}
			}
		}
		return false;
	}

	public abstract boolean isStatic();
}
