/*
 * Extends a key store holder with a key password, a key alias and an Ant-style path pattern, so a
 * key store and key can be selected by the request path. matches tests a path against the pattern
 * with Spring's AntPathMatcher, while toString masks both passwords. equals and hashCode add the
 * three new fields on top of the inherited comparison and hash.
 */
package cz.evtelor.mule.ipm.internal.http.parameter;

import java.util.Objects;

import org.springframework.util.AntPathMatcher;

/**
 * Class for holding a mapping between key store and context.
 * 
 */
public class KeyStoreMappingHolder extends KeyStoreHolder {

	private String keyPassword;
	private String alias;
	private String mapping;

	/**
	 * Created once per holder and reused by every matches call.
	 */
	private final AntPathMatcher pathMatcher;

	/**
	 * @param path
	 * @param password
	 * @param keyPassword
	 * @param alias
	 * @param mapping
	 */
	public KeyStoreMappingHolder(String path, String password, String keyPassword, final String alias, final String mapping) {
		super(path, password);
		this.alias = alias;
		this.keyPassword = keyPassword;
		this.mapping = mapping;
		this.pathMatcher = new AntPathMatcher();
	}

	/**
	 * @return the keyPassword
	 */
	public String getKeyPassword() {
		return keyPassword;
	}

	/**
	 * Returns a new array on each call; a null key password yields an empty array instead of null.
	 */
	public char[] getKeyPasswordChars() {
		return this.keyPassword == null ? new char[0] : this.keyPassword.toCharArray();
	}

	/**
	 * @param keyPassword the keyPassword to set
	 */
	public void setKeyPassword(final String keyPassword) {
		this.keyPassword = keyPassword;
	}

	/**
	 * @return the alias
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * @param alias the alias to set
	 */
	public void setAlias(final String alias) {
		this.alias = alias;
	}

	/**
	 * @return the mapping
	 */
	public String getMapping() {
		return mapping;
	}

	/**
	 * @param mapping the mapping to set
	 */
	public void setMapping(final String mapping) {
		this.mapping = mapping;
	}

	public boolean matches(final String requestPath) {
		if (pathMatcher.match(this.mapping, requestPath)) {
			logger.debug("Matches pattern: {} requested path: {} => using store {} and alias {}", new Object[] { mapping, requestPath, path, alias });
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("KeyStoreMappingHolder [keystore=");
		builder.append(keystore);
		builder.append(", keyPassword=");
		builder.append("*****");
		builder.append(", password=");
		builder.append("*****");
		builder.append(", path=");
		builder.append(path);
		builder.append(", path=");
		builder.append(path);
		builder.append(", alias=");
		builder.append(alias);
		builder.append(", mapping=");
		builder.append(mapping);
		builder.append(", initialized=");
		builder.append(initialized);
		builder.append("]");
		return builder.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Folds the superclass hash in with the multiplier 31, e.g. a super hash h gives 31*h plus
		// the hash of alias, keyPassword and mapping.
		int result = super.hashCode();
		result = prime * result + Objects.hash(alias, keyPassword, mapping);
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		// Relies on the inherited comparison first, then requires the same runtime class before
		// comparing the three fields here.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		KeyStoreMappingHolder other = (KeyStoreMappingHolder) obj;
		return Objects.equals(alias, other.alias) && Objects.equals(keyPassword, other.keyPassword) && Objects.equals(mapping, other.mapping);
	}
}
