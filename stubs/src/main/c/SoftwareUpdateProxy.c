/*
 * Stand-in for the native SoftwareUpdateProxy library, which connects to the security manager.
 * CreatorMain only loads it; the Java stand-in com.cinea.softwareupdate.SoftwareUpdateProxy does
 * the work, so this library is empty.
 */
