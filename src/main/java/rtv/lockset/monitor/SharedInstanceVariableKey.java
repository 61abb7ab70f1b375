/*
 * Identifies an instance field by its owner object's identity hash code, the owner's class
 * signature and the field name, and always reports itself as non-static.
 */
package rtv.lockset.monitor;

/**
 * A key that uniquely identifies an instance variable.
 */
public class SharedInstanceVariableKey extends SharedFieldKey {

  public SharedInstanceVariableKey(Object ownerInstance, String ownerClassSignature, String aFieldName) {
    // An identity hash is used, so an owner's own hashCode() does not affect the key.
    fieldOwnerHashCode = System.identityHashCode(ownerInstance);
    fieldOwnerSignature = ownerClassSignature;
    fieldName = aFieldName;
  }

  @Override
  public boolean isStatic() {
    return false;
  }

  @Override
  public String toString() {
    return "Field '" + fieldName + ";' declared in class <" + fieldOwnerSignature + ">";
  }
}
