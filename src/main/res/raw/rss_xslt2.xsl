<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns an RSS 2.0 feed into one HTML page: the channel's title, then each item's linked title, author and description. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8"/>
    <xsl:template match="/rss/channel">
        <html>
            <head><title><xsl:value-of select="title"/></title></head>
            <body>
                <h1><xsl:value-of select="title"/></h1>
                <p><xsl:value-of select="description"/></p>
                <xsl:for-each select="item">
                    <h2><a href="{link}"><xsl:value-of select="title"/></a></h2>
                    <p><i><xsl:value-of select="author"/></i></p>
                    <div><xsl:value-of select="description" disable-output-escaping="yes"/></div>
                </xsl:for-each>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
