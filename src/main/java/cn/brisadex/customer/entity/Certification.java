/*
 * Holds one technician certificate; CertificateAdapter shows the picture found from image and the
 * name in a grid cell.
 */
package cn.brisadex.customer.entity;

import java.io.Serializable;

/**
 * A technician certificate: its picture and name.
 */
public class Certification implements Serializable {

	private static final long serialVersionUID = 2655609291282869746L;

	private String image;
	private String name;

	public String getImage() {
		return image;
	}

	public String getName() {
		return name;
	}
}
