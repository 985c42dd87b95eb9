package org.galtabex.linsign.server.entities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Representation of a collection of SignatureInstance objects in a ArrayList<SignatureInstance> implementation but can be
 * Serialized
 */
public class CollectionSignatureInstance extends ArrayList<SignatureInstance> implements Serializable {

	/** The serialVersionUID. */
	private static final long serialVersionUID = 4460933221374601256L;

}
