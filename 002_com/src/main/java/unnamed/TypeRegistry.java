/*
 * Registers a type adapter for a class; it returns a TypeRegistry so calls can chain.
 */
package unnamed;

public interface TypeRegistry {
    TypeRegistry registerType(Class type, TypeAdapter typeAdapter);
}
