( sine, cosine and a bell curve from -pi to pi )
: bell sq neg exp ;
: waves pi pi neg graph plot sin plot cos plot bell ." sin cos bell" show ;
waves
