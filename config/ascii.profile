# ISO 8583 profile: ASCII fields, a 2-byte binary length header, a raw binary bitmap
# TIMEOUT=cleanup;transaction in ms. Field lines: DE;type;isotype;length;name[;pad]
FORMAT=ASCII
HLEN=BIN;2
BITMAP=RAW
TIMEOUT=500;10000
2;N;LLVAR;19;Primary account number
3;N;F;6;Processing code
4;N;F;12;Amount
7;N;F;10;Transmission date and time
11;N;F;6;System trace audit number
37;AN;F;12;Retrieval reference number
38;AN;F;6;Authorization code
39;AN;F;2;Response code
41;AN;F;8;Terminal ID
42;AN;F;15;Merchant ID
49;N;F;3;Currency code
70;N;F;3;Network management code
