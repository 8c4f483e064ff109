<?xml version="1.0" encoding="UTF-8"?>
<!-- DASTA 3 (root dasta without a namespace) as an HTML fragment for the mail body -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8" indent="no"/>

    <xsl:template match="/">
        <xsl:variable name="is" select="/dasta/is[1]"/>
        <xsl:variable name="pm" select="/dasta/pm"/>
        <xsl:variable name="ip" select="(//ip)[1]"/>
        <div>
            <p><b>Odesílatel: </b>IČO <xsl:value-of select="$is/@ico"/>, IČZ <xsl:value-of select="$is/@icz"/>, IČP <xsl:value-of select="$is/@icp"/></p>
            <p><b>Příjemce: </b>IČO <xsl:value-of select="$pm/@ico"/>, IČZ <xsl:value-of select="$pm/@icz"/>, IČP <xsl:value-of select="$pm/@icp"/></p>
            <p><b>Pacient: </b><xsl:value-of select="$ip/titul_pred"/><xsl:text> </xsl:text><xsl:value-of select="$ip/jmeno"/><xsl:text> </xsl:text><xsl:value-of select="$ip/prijmeni"/><xsl:text> </xsl:text><xsl:value-of select="$ip/titul_za"/></p>
            <p><b>Rodné číslo: </b><xsl:value-of select="$ip/rodcis"/></p>
            <p><b>Datum narození: </b><xsl:value-of select="$ip/dat_dn"/></p>
            <p>
                <xsl:for-each select="//text()[normalize-space()]">
                    <xsl:value-of select="normalize-space()"/><br/>
                </xsl:for-each>
            </p>
        </div>
    </xsl:template>
</xsl:stylesheet>
