package com.jalretia.lib;

import java.util.ArrayList;

/**
 * A list of containers; it prints as a JSON array of objects.
 */
public class ContainerListContainer extends ArrayList<Container>
{
}
