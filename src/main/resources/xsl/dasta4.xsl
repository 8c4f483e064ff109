<?xml version="1.0" encoding="UTF-8"?>
<!-- DASTA 4 (ds:dasta, patient in dsip) as an HTML fragment for the mail body -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:ds="urn:cz-mzcr:ns:dasta:ds4:ds_dasta" xmlns:dsip="urn:cz-mzcr:ns:dasta:ds4:ds_ip"
                exclude-result-prefixes="ds dsip">
    <xsl:output method="html" encoding="UTF-8" indent="no"/>

    <xsl:template match="/">
        <xsl:variable name="is" select="/ds:dasta/ds:is[1]"/>
        <xsl:variable name="pm" select="/ds:dasta/ds:pm"/>
        <xsl:variable name="ip" select="(//dsip:ip)[1]"/>
        <div>
            <p><b>Odesílatel: </b>IČO <xsl:value-of select="$is/@ico"/>, IČZ <xsl:value-of select="$is/@icz"/>, IČP <xsl:value-of select="$is/@icp"/></p>
            <p><b>Příjemce: </b>IČO <xsl:value-of select="$pm/@ico"/>, IČZ <xsl:value-of select="$pm/@icz"/>, IČP <xsl:value-of select="$pm/@icp"/></p>
            <p><b>Pacient: </b><xsl:value-of select="$ip/dsip:titul_pred"/><xsl:text> </xsl:text><xsl:value-of select="$ip/dsip:jmeno"/><xsl:text> </xsl:text><xsl:value-of select="$ip/dsip:prijmeni"/><xsl:text> </xsl:text><xsl:value-of select="$ip/dsip:titul_za"/></p>
            <p><b>Rodné číslo: </b><xsl:value-of select="$ip/dsip:rodcis"/></p>
            <p><b>Datum narození: </b><xsl:value-of select="$ip/dsip:dat_dn"/></p>
            <p>
                <xsl:for-each select="//text()[normalize-space()]">
                    <xsl:value-of select="normalize-space()"/><br/>
                </xsl:for-each>
            </p>
        </div>
    </xsl:template>
</xsl:stylesheet>
