/*
 * Empty class with no members; TicketPatternStorage keeps a reference to an instance of it.
 */
package se.tormevik.stadsbiljetten.database;

public class TicketPatternOwner
{

}
