/*
 * Lists the device kinds the brightness helpers branch on.
 */
package app.eink;

public enum EinkDevice {

  CALYPSO,
  CLASSIC2,
  CLASSIC2A,
  LUMOS,
  PRIME,
  PRIMEHD,
  EXPLORE,
  INFINITY,
  ELSE,
  FOCUS,
  INKBOOK,
  CALYPSOPLUS

}
