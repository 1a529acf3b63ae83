/*
 * Translates an asset file name into an Android resource id by exact string comparison against a
 * fixed table. A single static method holds the whole table as one chain of conditional
 * expressions and keeps no state between calls. Most entries resolve to drawables, but
 * "Hakken.mld" resolves to a raw resource, so callers can receive ids of more than one resource
 * type.
 */
package jp.ralrerel.zescapeky;

/**
 * Package-private and final, with only a static lookup, so code in this package calls it without
 * creating an instance.
 */
final class DrawableResolver {
    // Maps an asset file name to its resource id, or -1 if the name is unknown.
    public static int findResourceId(String fName) {
        // The chain compares fName with each listed name from left to right, and the first match
        // decides the result. Matching is case-sensitive and needs the exact extension, so
        // "andbase.png" or "AndBase" falls through to -1 while "AndBase.png" yields
        // R.drawable.andbase. A null fName throws NullPointerException on the first equals call,
        // because fName is the receiver. Each lookup costs one comparison per entry tried, so a
        // late name such as "PartHarigane.gif" is compared against every earlier name before it
        // matches. To add an asset, insert another name-and-id pair anywhere before the final -1,
        // which must stay last as the fallback.
        return (fName.equals("AndBase.png")) ? R.drawable.andbase : (fName.equals("AndUp.png")) ? R.drawable.andup
                : (fName.equals("AndDown.png")) ? R.drawable.anddown : (fName.equals("AndLeft.png")) ? R.drawable.andleft
                : (fName.equals("AndRight.png")) ? R.drawable.andright : (fName.equals("AndLabel2.png")) ? R.drawable.andlabel2
                : (fName.equals("AndLabel4.png")) ? R.drawable.andlabel4 : (fName.equals("AndEnter.png")) ? R.drawable.andenter
                : (fName.equals("AndYBase1.png")) ? R.drawable.andybase1 : (fName.equals("AndYBase2.png")) ? R.drawable.andybase2
                : (fName.equals("AndYUp.png")) ? R.drawable.andyup : (fName.equals("AndYDown.png")) ? R.drawable.andydown
                : (fName.equals("AndYLeft.png")) ? R.drawable.andyleft : (fName.equals("AndYRight.png")) ? R.drawable.andyright
                : (fName.equals("AndYLabel2.png")) ? R.drawable.andylabel2 : (fName.equals("AndYEnter.png")) ? R.drawable.andyenter
                : (fName.equals("AndYMini.png")) ? R.drawable.andymini : (fName.equals("Hakken.mld")) ? R.raw.hakken
                : (fName.equals("Alpha.gif")) ? R.drawable.alpha : (fName.equals("Close.gif")) ? R.drawable.close
                : (fName.equals("Cursor.gif")) ? R.drawable.cursor : (fName.equals("GoHiku.gif")) ? R.drawable.gohiku
                : (fName.equals("GoLeft.gif")) ? R.drawable.goleft : (fName.equals("GoRight.gif")) ? R.drawable.goright
                : (fName.equals("UsedItem.gif")) ? R.drawable.useditem : (fName.equals("Num.gif")) ? R.drawable.num
                : (fName.equals("Ok.gif")) ? R.drawable.ok : (fName.equals("Title.gif")) ? R.drawable.title
                : (fName.equals("ItemIshi.gif")) ? R.drawable.itemishi : (fName.equals("RoomBase.gif")) ? R.drawable.roombase
                : (fName.equals("DetailMemo.gif")) ? R.drawable.detailmemo : (fName.equals("DetailBinM.gif")) ? R.drawable.detailbinm
                : (fName.equals("DetailOmamori.gif")) ? R.drawable.detailomamori : (fName.equals("ZoomHikidashi.gif")) ? R.drawable.zoomhikidashi
                : (fName.equals("ItemBinM.gif")) ? R.drawable.itembinm : (fName.equals("PartSenko.gif")) ? R.drawable.partsenko
                : (fName.equals("ItemMemo.gif")) ? R.drawable.itemmemo : (fName.equals("PartDai.gif")) ? R.drawable.partdai
                : (fName.equals("DetailHimo.gif")) ? R.drawable.detailhimo : (fName.equals("Zoom9Keta.gif")) ? R.drawable.zoom9keta
                : (fName.equals("ZoomTansuUra.gif")) ? R.drawable.zoomtansuura : (fName.equals("DetailLighter.gif")) ? R.drawable.detaillighter
                : (fName.equals("PartTana.gif")) ? R.drawable.parttana : (fName.equals("PartSenkoF.gif")) ? R.drawable.partsenkof
                : (fName.equals("DetailIshi.gif")) ? R.drawable.detailishi : (fName.equals("ZoomHikidashiH.gif")) ? R.drawable.zoomhikidashih
                : (fName.equals("DetailKeyTana.gif")) ? R.drawable.detailkeytana : (fName.equals("ItemKeyTana.gif")) ? R.drawable.itemkeytana
                : (fName.equals("DetailKeyTansu.gif")) ? R.drawable.detailkeytansu : (fName.equals("ItemKeyTansu.gif")) ? R.drawable.itemkeytansu
                : (fName.equals("PartKeyTansu.gif")) ? R.drawable.partkeytansu : (fName.equals("PartKeyTana.gif")) ? R.drawable.partkeytana
                : (fName.equals("PartTansu.gif")) ? R.drawable.parttansu : (fName.equals("ItemOmamori.gif")) ? R.drawable.itemomamori
                : (fName.equals("PartOmamori.gif")) ? R.drawable.partomamori : (fName.equals("Part9Keta.gif")) ? R.drawable.part9keta
                : (fName.equals("ZoomNingyo.gif")) ? R.drawable.zoomningyo : (fName.equals("PartNingyoI.gif")) ? R.drawable.partningyoi
                : (fName.equals("DetailYukata.gif")) ? R.drawable.detailyukata : (fName.equals("ItemYukata.gif")) ? R.drawable.itemyukata
                : (fName.equals("PartYukata.gif")) ? R.drawable.partyukata : (fName.equals("ZoomKoshi.gif")) ? R.drawable.zoomkoshi
                : (fName.equals("ZoomKoshiW.gif")) ? R.drawable.zoomkoshiw : (fName.equals("PartKoshi.gif")) ? R.drawable.partkoshi
                : (fName.equals("PartKoshiW.gif")) ? R.drawable.partkoshiw : (fName.equals("DetailHarigane.gif")) ? R.drawable.detailharigane
                : (fName.equals("ItemHarigane.gif")) ? R.drawable.itemharigane : (fName.equals("DetailSio.gif")) ? R.drawable.detailsio
                : (fName.equals("ItemSio.gif")) ? R.drawable.itemsio : (fName.equals("PartBinPut.gif")) ? R.drawable.partbinput
                : (fName.equals("ZoomDaiDown.gif")) ? R.drawable.zoomdaidown : (fName.equals("ItemLighter.gif")) ? R.drawable.itemlighter
                : (fName.equals("ZoomTakara.gif")) ? R.drawable.zoomtakara : (fName.equals("PartTakara.gif")) ? R.drawable.parttakara
                : (fName.equals("PartFuta.gif")) ? R.drawable.partfuta : (fName.equals("ItemHimo.gif")) ? R.drawable.itemhimo
                : (fName.equals("DetailIshiH.gif")) ? R.drawable.detailishih : (fName.equals("PartFurin.gif")) ? R.drawable.partfurin
                : (fName.equals("ZoomDai.gif")) ? R.drawable.zoomdai : (fName.equals("ItemIshiH.gif")) ? R.drawable.itemishih
                : (fName.equals("ZoomHint.gif")) ? R.drawable.zoomhint : (fName.equals("PartHint.gif")) ? R.drawable.parthint
                : (fName.equals("ZoomRNingyo.gif")) ? R.drawable.zoomrningyo : (fName.equals("ZoomRHachi.gif")) ? R.drawable.zoomrhachi
                : (fName.equals("ZoomRHebi.gif")) ? R.drawable.zoomrhebi : (fName.equals("ZoomRKaiko.gif")) ? R.drawable.zoomrkaiko
                : (fName.equals("ZoomRMukade.gif")) ? R.drawable.zoomrmukade : (fName.equals("PartIshi.gif")) ? R.drawable.partishi
                : (fName.equals("PartLighter.gif")) ? R.drawable.partlighter : (fName.equals("PartHimo.gif")) ? R.drawable.parthimo
                : (fName.equals("PartSio.gif")) ? R.drawable.partsio : (fName.equals("PartBaketsu.gif")) ? R.drawable.partbaketsu
                : (fName.equals("PartNihonto.gif")) ? R.drawable.partnihonto : (fName.equals("PartNihontoChi.gif")) ? R.drawable.partnihontochi
                : (fName.equals("ZoomNihonto.gif")) ? R.drawable.zoomnihonto : (fName.equals("ItemBin.gif")) ? R.drawable.itembin
                : (fName.equals("PartBin.gif")) ? R.drawable.partbin : (fName.equals("DetailBin.gif")) ? R.drawable.detailbin
                : (fName.equals("ZoomAkuma.gif")) ? R.drawable.zoomakuma : (fName.equals("PartMemo.gif")) ? R.drawable.partmemo
                : (fName.equals("PartHarigane.gif")) ? R.drawable.partharigane : -1;
    }
}
