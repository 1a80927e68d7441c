/*
 * Holds an author's first and last names as an immutable value. create is the only way to build
 * one: it trims both parts and returns null instead of an object when either part is null or blank
 * after trimming.
 */
package org.zenvovel.book;

import java.util.Objects;

public final class AuthorName {
	public final String firstName;
	public final String lastName;

	private AuthorName(String firstName, String lastName) {
		this.firstName = firstName;
		this.lastName = lastName;
	}

	public static AuthorName create(String firstName, String lastName) {
		String trimmedFirstName = firstName != null ? firstName.trim() : null;
		String trimmedLastName = lastName != null ? lastName.trim() : null;
		if (trimmedFirstName == null || trimmedFirstName.length() == 0) {
			return null;
		}
		if (trimmedLastName == null || trimmedLastName.length() == 0) {
			return null;
		}
		return new AuthorName(trimmedFirstName, trimmedLastName);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AuthorName)) {
			return false;
		}
		final AuthorName other = (AuthorName) o;
		// Both fields are non-null because create rejects null parts, so equals can call them
		// directly.
		return firstName.equals(other.firstName) && lastName.equals(other.lastName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(firstName, lastName);
	}

	@Override
	public String toString() {
		// For example, create("  x ", "y ") yields "x|y".
		return firstName + "|" + lastName;
	}
}
